package progress;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import app.promise.DialogHost;
import app.promise.Task2;

/**
 * Shows a task's progress as a snackbar; the task it shows is kept for the snackbar's actions.
 */
public class SnackbarProgress implements DialogHost {
    final Snackbar snackbar;
    Task2 task;

    public SnackbarProgress(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    public Task2 getTask() {
        return task;
    }

    @Override
    public void showDialog(FragmentActivity activity, String message, Task2 task) {
        this.task = task;
        if (message != null)
            snackbar.setText(message);
        snackbar.show();
    }

    @Override
    public void dismiss() {
        snackbar.dismiss();
    }

    @Override
    public boolean isShowing() {
        return snackbar.isShown();
    }
}
