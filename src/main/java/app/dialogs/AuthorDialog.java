/*
 * Builds and shows an information dialog about an author: a photo or default icon, plus an HTML
 * message with name, email, website and bibliography sections. The static factories fill a new
 * dialog's fields, configure the image loader, build the message and show the dialog in one call.
 * The dialog is its own image callback, and once the photo loads, tapping it opens a zoom dialog.
 * Button clicks are passed on to an optional completion callback.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.dialog.CommonDialog;
import app.dialog.ZoomCropDialog;
import app.promise.CompletionCallback;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;

import com.quasatro.core.entities.Author;
import com.quasatro.core.io.QPackage;

import utils.StringUtils;
import app.image.ImageLoader;
import app.core.AnalyticsProvider;

public class AuthorDialog extends CommonDialog implements ImageLoader.ImageCallback {


    /**
     * Set by the factory before showing; onSuccess reads it later to decide whether the loaded
     * image becomes tappable.
     */
    Author author;
    /**
     * May be null; when set, it receives the clicked button's id.
     */
    CompletionCallback completionCallback;

    public static AuthorDialog newAuthorDialog(FragmentActivity activity, ImageLoader imageLoader, Author author) {
        return newAuthorDialogWithCallback(activity, imageLoader, author, null);

    }

    /**
     * Throws if author is null, because its fields are read without checks. A null image loader is
     * replaced by a new one aimed at the author's photo uri with memory caching off.
     */
    public static AuthorDialog newAuthorDialogWithCallback(FragmentActivity activity, ImageLoader imageLoader, Author author, CompletionCallback completionCallback) {

        AuthorDialog authorDialog = new AuthorDialog();
        authorDialog.completionCallback = completionCallback;

        final int loadingIcon = ResIdsBlockE.ic_author;

        if (imageLoader == null) {
            imageLoader = AnalyticsProvider.createImageLoader();
            imageLoader.setMemoryCache(false);
            imageLoader.getRequest().setUri(author.photoUri);
        }

        imageLoader.setPlaceholder(loadingIcon);

        authorDialog.author = author;

        authorDialog.setImageLoader(imageLoader);

        // With a photo uri, the icon loads from it with both caches off, so each showing fetches
        // the photo again; otherwise the placeholder icon is used directly.
        if (!StringUtils.isEmpty(author.photoUri)) {
            authorDialog.setIcon(author.photoUri);
            imageLoader.setMemoryCache(false);
            imageLoader.setDiskCache(false);
        } else
            authorDialog.setIcon(loadingIcon);

        authorDialog.setInputEnabled(false);

        authorDialog.setPositiveButtonText(activity.getString(ResourceIds.ok));

        // The message is HTML. Each section is added only when its field is non-empty, and each
        // section except the bibliography ends with two line breaks.
        String message = "";

        if (!StringUtils.isEmpty(author.getDisplayName())) {
            String contentTypeName = (String) author.getExtra("content_type_name");
            // Text counts as plain unless its stored content type contains "html"; plain text is
            // escaped before formatting, while HTML is inserted as it is.
            boolean isPlainText = contentTypeName == null || !contentTypeName.contains("html");
            message += "<b>" + activity.getString(ResourceIds.author_name) + ":</b> <br/>" + formatHtmlText(author.getDisplayName(), isPlainText) + "<br/><br/>";
        }

        // The email is shown only when the author's exposed flag is set, and the address is
        // escaped in both the href and the visible label.
        if (author.exposed && !StringUtils.isEmpty(author.email))
            message += ("<b>" + activity.getString(ResourceIds.author_email) + ":</b> <br/><a href=\"mailto:" + StringUtils.escapeHtml(author.email) + "\">"
                    + StringUtils.escapeHtml(author.email) + "</a><br/><br/>");

        if (!StringUtils.isEmpty(author.webSite)) {
            boolean hasScheme;
            // Any parse exception is rethrown, so the dialog is not shown for that author.
            try {
                Uri uri = Uri.parse(author.webSite);
                hasScheme = !TextUtils.isEmpty(uri.getScheme());
            } catch (Throwable e) {
                activity.getString(ResourceIds.author_website);
                throw e;
            }

            // Links without a scheme are opened as http
            message += ("<b>" + activity.getString(ResourceIds.author_website) + ":</b> <br/><a href=\"" + StringUtils.escapeHtml(hasScheme ? author.webSite : ("http://" + author.webSite)) + "\">"
                    + StringUtils.escapeHtml(author.webSite) + "</a><br/><br/>");

        }


        if (!StringUtils.isEmpty(author.bibliography)) {
            String contentTypeName = (String) author.getExtra("content_type_bibliography");
            boolean isPlainText = contentTypeName == null || !contentTypeName.contains("html");
            message += ("<b>" + activity.getString(ResourceIds.author_bibliography) + ":</b> <br/>" + formatHtmlText(author.bibliography, isPlainText));

        }

        // An author with every field empty leaves the dialog without a message rather than with an
        // empty string.
        if (!StringUtils.isEmpty(message))
            authorDialog.setMessage(message);

        authorDialog.setContentType(ContentType.HTML);
        // Registering the dialog as its own callback routes image load results to the overrides
        // below.
        authorDialog.setImageCallback(authorDialog);
        authorDialog.showDialog(activity, "QDialog");
        return authorDialog;
    }

    /**
     * Shows the dialog for the author in the package summary, with no completion callback.
     */
    public static AuthorDialog newAuthorDialogForPackage(final FragmentActivity activity, ImageLoader imageLoader, QPackage qPackage) {
        return newAuthorDialog(activity, imageLoader, qPackage.getSummary().getAuthor());
    }


    /**
     * Null or empty text comes back unchanged. Escaping runs first, so the inserted <br/> and
     * &nbsp; are not escaped. Newlines are replaced before whitespace pairs so "\n\n" becomes two
     * <br/>. Each non-overlapping pair becomes two &nbsp;, e.g. three spaces become "&nbsp;&nbsp;
     * ".
     */
    private static String formatHtmlText(String text, boolean isPlainText) {
        if (StringUtils.isEmpty(text)) return text;
        if (isPlainText)
            text = StringUtils.escapeHtml(text);

        text = text.replaceAll("\n", "<br/>").replaceAll("\\s\\s", "&nbsp;&nbsp;");

        return text;

    }

    @Override
    public boolean onError(ImageLoader.ImageHolder imageHolder, Throwable e) {
        return false;
    }

    @Override
    public boolean onStart(ImageLoader.ImageHolder imageHolder) {
        return false;
    }

    @Override
    public boolean onSuccess(ImageLoader.ImageHolder imageHolder, Bitmap bitmap) {
        // A successful load switches the icon to the loaded background. Only when a photo uri
        // exists does tapping the icon open the zoom dialog for that uri and close this dialog.
        imageHolder.view.setBackgroundResource(ResIdsBlockE.bg_icon_loaded);
        if (author != null && !StringUtils.isEmpty(author.photoUri)) {
            imageHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZoomCropDialog.create(getHostActivity(), getImageLoader(), AuthorDialog.this.author.photoUri);
                    AuthorDialog.this.dismiss();
                }
            });
        }
        return false;
    }


    @Override
    protected void onButtonClicked(DialogInterface dialogInterface, int i) {
        super.onButtonClicked(dialogInterface, i);
        if (completionCallback != null)
            completionCallback.onComplete(i);

    }

    @Override
    public void onComplete(ImageLoader.ImageHolder imageHolder, boolean b) {

    }

    @Override
    protected void onPostLayout(View view) {
        super.onPostLayout(view);

    }
}
