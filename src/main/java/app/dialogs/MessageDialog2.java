/*
 * Shows a message dialog with a title, a main message, a second message below it and up to three
 * buttons, and passes the clicked button to a CompletionCallback. createError builds one of these
 * for a file that failed to open. It words both messages from the failure and, when reopening or
 * repair applies, offers a button that opens the file in an editor. The second message is kept in
 * message2 and pushed into its view whenever the content view exists.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.cache.FileLoader;
import app.dialog.CommonDialog;
import app.promise.CompletionCallback;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;
import utils.IconUtils;
import utils.NumberUtils;
import utils.StringUtils;

import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.android.qmaker.core.app.editor.EditorBuilder;
import com.quasatro.core.io.QcmFile;

public class MessageDialog2 extends CommonDialog {
    /**
     * Kept so onDialogShown can apply it once the layout exists; null hides the second message
     * view.
     */
    String message2;
    /**
     * Receives the DialogInterface button constant of each click.
     */
    CompletionCallback callback;

    public MessageDialog2() {

    }

    /**
     * Shows the dialog before setting title, message and buttons, so those setters act on a dialog
     * already shown. A null icon uses the default message icon, an icon whose text is numeric
     * (such as an Integer) is treated as a resource id, and anything else as a drawable source.
     * Labels map in order to positive, negative and neutral; labels past the third are ignored.
     */
    public static MessageDialog2 create(FragmentActivity activity, Object icon, String title, String message, String message2, String[] buttonLabels, CompletionCallback<Integer> callback) {
        MessageDialog2 dialog = new MessageDialog2();
        dialog.callback = callback;

        if (icon == null)
            dialog.setIcon(ResIdsBlockE.ic_message);
        else if (NumberUtils.isNumeric(icon.toString()))
            dialog.setIcon(IconUtils.toIconRes(icon));
        else
            dialog.setIcon(IconUtils.toIconDrawable(icon));

        dialog.setContentLayout(ResIdsBlockG.dialog_message2);
        dialog.setMessage2(message2);
        dialog.setInputEnabled(false);
        dialog.showDialog(activity, "QDialog");
        dialog.setTitle(title);
        dialog.setMessage(message);

        if (buttonLabels != null) {
            if (buttonLabels.length > 0)
                dialog.setPositiveButtonText(buttonLabels[0]);

            if (buttonLabels.length > 1)
                dialog.setNegativeButtonText(buttonLabels[1]);

            if (buttonLabels.length > 2)
                dialog.setNeutralButtonText(buttonLabels[2]);
        }


        return dialog;
    }

    public static MessageDialog2 showError(FragmentActivity activity, int icon, String title, QcmFile file, Throwable error, boolean closeWhenReopen) {
        return createError(activity, icon, title, file, error, closeWhenReopen, null);
    }

    public static MessageDialog2 createError(FragmentActivity activity, int icon, String title, QcmFile file, Throwable error, final boolean closeWhenReopen, CompletionCallback callback) {

        String message = String.format(activity.getString(ResourceIds.msg_open_failed), StringUtils.forDisplay(file.getTitle()));
        String message2;
        boolean a, b;
        // For LoadFailures, repair is offered when no failure is a PermissionFailure (a) or the
        // first one is a MissingFileFailure (b); with 3 failures the plural message carries the
        // count 3. Any other error offers no repair and shows a generic detail naming the file.
        if (error instanceof FileLoader.LoadFailures) {
            FileLoader.LoadFailures loadFailures = ((FileLoader.LoadFailures) error);
            a = !loadFailures.contains(FileLoader.PermissionFailure.class);
            b = loadFailures.get(0) != null && (loadFailures.get(0) instanceof FileLoader.MissingFileFailure);
            message = loadFailures.count() > 1 ? String.format(activity.getString(ResourceIds.msg_open_failed_multiple), loadFailures.count(), StringUtils.forDisplay(file.getTitle()), loadFailures.count()) : message;
            message2 = loadFailures.describe(activity);
        } else {
            a = b = false;
            message2 = String.format(activity.getString(ResourceIds.msg_open_failed_details), StringUtils.forDisplay(file.getName()));
        }

        final boolean reparationEnabled = a || b;

        // Two buttons, open editor and dismiss, when reopening or repair applies; otherwise a
        // single OK button.
        final String[] buttons = closeWhenReopen || reparationEnabled ? new String[]{activity.getString(ResourceIds.action_open_editor), activity.getString(ResourceIds.action_dismiss)} : new String[]{activity.getString(ResourceIds.action_ok)};
        return create(activity, icon, title, message, message2, buttons, new CompletionCallback<Integer>() {
            @Override
            public void onComplete(Integer result) {

                // Only the positive button of the two-button form opens the editor. Without repair
                // it opens ProjectViewerActivity with checkup_enable set; with repair the
                // builder's defaults are used. The caller's callback gets every result.
                if (result == DialogInterface.BUTTON_POSITIVE && (closeWhenReopen || reparationEnabled)) {
                    EditorBuilder builder = QcmMaker.getInstance().createEditorBuilder().forFile(file);

                    if (!reparationEnabled) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("checkup_enable", true);
                        builder.setExtras(bundle).setActivity(ProjectViewerActivity.class);
                    }

                    builder.start(activity);
                }

                if (callback != null)
                    callback.onComplete(result);
            }
        });
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);

        if (callback != null)
            callback.onComplete(which);
    }

    @Override
    protected void onPostLayout(View contentView) {
        // A null message2 closes the dialog as soon as its layout is ready; super is not called
        // here.
        if (message2 == null)
            dismiss();
    }

    @Override
    protected void onDialogShown(View layout) {
        super.onDialogShown(layout);
        // Reapplies message2, since a setMessage2 call made before the content view existed only
        // stored it.
        setMessage2(message2);
    }

    public TextView getMessageView2() {
        return getContentView().findViewById(ResIdsBlockF.message2);
    }

    /**
     * A non-null message is set and made visible, null hides the view; before layout only the
     * field changes.
     */
    public void setMessage2(String message) {
        this.message2 = message;
        if (getContentView() != null) {
            if (getMessageView2() != null && message != null) {
                getMessageView2().setText(message);
                getMessageView2().setVisibility(View.VISIBLE);
            } else if (getMessageView2() != null) {
                getMessageView2().setVisibility(View.GONE);
            }
        }
    }
}
