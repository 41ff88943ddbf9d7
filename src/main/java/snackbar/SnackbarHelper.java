package snackbar;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import app.promise.DialogHost;
import app.promise.Task2;

/**
 * Shows a task's progress as a snackbar that keeps its own text; when dismissible, the message the
 * progress is shown with labels an action that hides the snackbar.
 */
public class SnackbarHelper implements DialogHost {
    final Snackbar snackbar;
    boolean dismissible;

    public SnackbarHelper(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    public SnackbarHelper setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
        return this;
    }

    @Override
    public void showDialog(FragmentActivity activity, String message, Task2 task) {
        if (dismissible && message != null)
            snackbar.setAction(message, v -> snackbar.dismiss());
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
