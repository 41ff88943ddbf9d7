/*
 * Shows an error dialog after a failed import, offering to open the related document or cancel,
 * and reports the chosen button to an optional callback.
 */
package app.dialogs2;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import app.promise.CompletionCallback;

import app.dialog.CommonDialog;

import app.res.DrawableResIds;
import app.res.StringResIds;
import app.events.Analytics;

public class QxtImportErrorDialog extends CommonDialog {
    CompletionCallback completionCallback;

    /**
     * Returns null without showing anything when there is no activity; otherwise the dialog is
     * shown before it is returned.
     */
    public static QxtImportErrorDialog newInstance(
            FragmentActivity activity,
            Throwable error,
            Uri doc,
            CompletionCallback completionCallback) {
        if (activity == null)
            return null;

        QxtImportErrorDialog errorDialog = new QxtImportErrorDialog();
        errorDialog.completionCallback = completionCallback;
        errorDialog.setIcon(DrawableResIds.iconError);
        errorDialog.setInputEnabled(false);

        errorDialog.setTitle(activity.getString(StringResIds.qxtImportErrorTitle));
        errorDialog.setMessage(activity.getString(StringResIds.qxtImportErrorMessage));
        errorDialog.setPositiveButtonText(activity.getString(StringResIds.actionShowDoc));
        errorDialog.setNegativeButtonText(activity.getString(StringResIds.actionCancel));
        errorDialog.showDialog(activity, "QDialog");

        return errorDialog;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);

        // Only the positive button logs the event and opens the document screen.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Analytics.getInstance().dispatch("editor.signal", "QDialog",
                    "q_and_a_import_show_qxt_doc", "when_extract");
            BaseFragment.open(getActivity());
        }

        // The callback receives the button code for every button, after the base handling and any
        // navigation.
        if (completionCallback != null) {
            completionCallback.onComplete(which);
        }
    }
}
