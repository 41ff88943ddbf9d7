/*
 * Shows a dialog under a tag with a task, dismisses it and reports whether it is showing.
 */
package app.promise;

import androidx.fragment.app.FragmentActivity;

public interface DialogHost {
    void showDialog(FragmentActivity dialog, String tag, Task2 task);

    void dismiss();

    boolean isShowing();
}
