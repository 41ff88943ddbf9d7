/*
 * Finishes a compatibility conversion started by the compatibility dialog. It is attached as the
 * conversion task's final callback and holds the dialog, activity and progress indicator. On
 * failure it is handed to the retry listener, which reads the dialog's file and callback from it.
 */
package app.dialogs;

import androidx.fragment.app.FragmentActivity;

import app.dialog.ProgressDialogFragment;
import app.resources.ResourceIds;

import app.widget.ConfirmDialog;
import async.AsyncTask;

/**
 * Ends a compatibility conversion: refreshes the menu on success, otherwise offers a retry.
 */
class ConvertCallback implements AsyncTask.PromiseCallback {
    final ProgressDialogFragment progress;
    final QcmCompatibilityDialog dialog;
    final FragmentActivity activity;

    ConvertCallback(QcmCompatibilityDialog dialog, FragmentActivity activity, ProgressDialogFragment progress) {
        this.dialog = dialog;
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void onPromise(Object o) {
        AsyncTask result = (AsyncTask) o;

        // A null result skips both outcomes, but the progress indicator is still cancelled at the
        // end.
        if (result != null) {

            if (result.isSuccessful()) {

                activity.invalidateOptionsMenu();
            } else {

                ConfirmDialog.show(activity, activity.getString(ResourceIds.conversion_failed), activity.getString(ResourceIds.conversion_retry), new RetryClickListener(this), null);

            }
        }

        progress.cancelDialog();
    }
}
