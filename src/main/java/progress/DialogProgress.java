/*
 * Adapts a DialogFragment to the DialogHost role: showDialog stores the task and shows the
 * fragment with an optional message, dismiss and isShowing follow the fragment's state, and a
 * cancel listener set up in the constructor cancels the stored task.
 */
package progress;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.dialog.CommonDialog;
import app.dialog.ProgressDialogFragment;
import app.promise.DialogHost;
import app.promise.Task2;

/**
 * Shows a task's progress in a dialog (a progress dialog unless another dialog is given). Cancelling
 * the dialog cancels the task.
 */
public class DialogProgress implements DialogHost {
    final DialogFragment dialog;
    Task2 task;

    public DialogProgress() {
        this(new ProgressDialogFragment());
    }

    public DialogProgress(DialogFragment dialog) {
        this.dialog = dialog;
        // The hook is attached only for the two dialog types that expose a cancel-listener method;
        // it reads task when it fires, so it cancels whichever task was shown last.
        DialogInterface.OnCancelListener cancel = di -> cancelTask();
        if (dialog instanceof ProgressDialogFragment)
            ((ProgressDialogFragment) dialog).addOnCancelListener(cancel);
        else if (dialog instanceof CommonDialog)
            ((CommonDialog) dialog).addCancelListener(cancel);
    }

    private void cancelTask() {
        if (task != null)
            task.cancel();
    }

    public DialogProgress setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    @Override
    public void showDialog(FragmentActivity activity, String message, Task2 task) {
        this.task = task;
        if (message != null) {
            if (dialog instanceof ProgressDialogFragment)
                ((ProgressDialogFragment) dialog).setMessage(message);
            else if (dialog instanceof CommonDialog)
                ((CommonDialog) dialog).setMessage(message);
        }
        // The isAdded check keeps a second showDialog from adding the fragment twice; it then only
        // updates the message and task, while showNow adds it at once under the tag task_progress.
        if (!dialog.isAdded())
            dialog.showNow(activity.getSupportFragmentManager(), "task_progress");
    }

    @Override
    public void dismiss() {
        if (dialog.isAdded())
            dialog.dismissAllowingStateLoss();
    }

    @Override
    public boolean isShowing() {
        return dialog.getDialog() != null && dialog.getDialog().isShowing();
    }
}
