/*
 * An input dialog for URLs. When requireUrl is on or invalidUrlHint is set, onPostLayout replaces
 * the positive button's click handler with onOkClick. onOkClick runs validateUrl and dismisses
 * with BUTTON_POSITIVE only on a match; otherwise it leaves the dialog open with a field error.
 * onPostLayout also prefills an empty field from a clipboard URL, and onButtonClicked rewrites the
 * scheme to expectedScheme before handing the URL to callback.
 */
package app.dialog;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.promise.CompletionCallback;

import utils.IconUtils;
import utils.NumberUtils;
import utils.StringUtils;

import app.res.DialogConstants;
import resources.Strings;

public class UrlDialog extends CommonDialog {

    public enum Scheme{
        HTTP, HTTPS
    }

    /**
     * When set, onButtonClicked forces this scheme onto the result.
     */
    Scheme expectedScheme;
    CompletionCallback callback;
    boolean requireUrl = false;
    /**
     * Both the hint and the error must be non-null for the first check in validateUrl to run.
     */
    String invalidUrlHint = null;
    String invalidUrlError = null;

    private boolean validateUrl() {
        String url = getInputText();

        if(invalidUrlHint != null && invalidUrlError != null && !url.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")){
            getInputView().setError(invalidUrlError);
            return false;
        }

        // With requireUrl, a null input also fails.
        if (requireUrl && (url == null || !url.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"))) {
            getInputView().setError(getString(Strings.invalid_url));
            return false;
        }

        return true;
    }

    private void selectAllText()
    {
        getInputView().selectAll();
    }
    private void onOkClick(View v) {
        if(!validateUrl())
            return;
        // Reached only after validation passes.
        dismissWithButton(DialogInterface.BUTTON_POSITIVE, true);
    }

    public static UrlDialog newUrlDialog(FragmentActivity activity, int iconResId, String title, String inputText, String inputHint, CompletionCallback callback){
        String[] buttons = { activity.getString(Strings.ok), activity.getString(Strings.cancel) };
        return newUrlDialog(activity, iconResId, title, inputText, inputHint, buttons, callback);
    }

    public static UrlDialog newUrlDialog(FragmentActivity activity, Object icon, String title, String inputText, String inputHint, String[] buttons, CompletionCallback callback){
        UrlDialog dialog = new UrlDialog();
        dialog.callback = callback;
        if(icon == null)
            dialog.setIcon(DialogConstants.ic_input);
        else if(NumberUtils.isNumeric(icon.toString()))
            dialog.setIcon(IconUtils.toIconResource(icon));
        else
            dialog.setIconSource(IconUtils.toIconSource(icon));
        dialog.setInputEnabled(true);
        dialog.setTitle(title);
        dialog.setInputText(inputText);
        dialog.setInputHint(inputHint);
        if(buttons != null) {
            if (buttons.length > 0)
                dialog.setPositiveButtonText(buttons[0]);
            if (buttons.length > 1)
                dialog.setNegativeButtonText(buttons[1]);
            if (buttons.length > 2)
                dialog.setNeutralButtonText(buttons[2]);
        }

        dialog.showDialog(activity, "QDialog");

        return dialog;
    }



    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if(callback != null) {

            if (which == DialogInterface.BUTTON_POSITIVE) {
                String url = getInputText();
                if(url != null && expectedScheme != null && !url.toLowerCase().startsWith(expectedScheme.name().toLowerCase()))
                    url = expectedScheme.name().toLowerCase() + "://" + url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
                callback.onComplete(url);
            }
        }
    }

    @Override
    protected void onPostLayout(View layout) {
        // Prefill an empty input with a URL from the clipboard
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if(StringUtils.isEmpty(getInputText()) && clipboard.hasPrimaryClip()) {
            // Concatenating with "" turns a null clip text into "null", which fails the pattern,
            // so non-text clips are ignored.
            String clip = "" + clipboard.getPrimaryClip().getItemAt(0).getText();
            if (!StringUtils.isEmpty(clip) && clip.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                setInputText(clip);

                getInputView().setSelectAllOnFocus(true);

                // Selection is requested again 50 ms later through the layout's message queue.
                layout.postDelayed(()->this.selectAllText(), 50);
            }
        }

        // The default click handler is replaced only in this case, so without requireUrl or a hint
        // OK closes the dialog with no validation. requireUrl must already be set when
        // onPostLayout runs for it to count here.
        if (invalidUrlHint != null || requireUrl) {
            View button = getButton(DialogInterface.BUTTON_POSITIVE);
            if(button != null)
            button.setOnClickListener(v->onOkClick(v));
        }
    }

    public UrlDialog setRequireUrl(boolean bool)
    {
        this.requireUrl = bool;
        return this;
    }

}
