package app.promise;

import androidx.fragment.app.j_2;

/**
 * Shows a dialog under a tag, paired with a Task2, and reports whether one is showing.
 */
public interface DialogHost {
    void showDialog(j_2 dialog, String tag, Task2 task);

    void dismiss();

    boolean isShowing();
}
