/*
 * Builds one-button message dialogs through Dialogs.createMessageDialog: the error and warning
 * variants take title, message and button as string resources and add an icon, while the plain
 * variant takes ready text and passes no icon.
 */
package toolkit;

import androidx.fragment.app.FragmentActivity;

import app.dialog.Dialogs;
import com.quasatro.quizzer.core.R;

/**
 * Error, warning and plain message dialogs with one dismiss button.
 */
public final class ErrorDialogs {
    private ErrorDialogs() {
    }

    public static void showError(FragmentActivity activity, int titleRes, int messageRes, int buttonRes) {
        // The single button label goes in as a one-element array; the last argument is passed as
        // null.
        Dialogs.createMessageDialog(activity, R.drawable.ic_error, activity.getString(titleRes), activity.getString(messageRes), new String[]{activity.getString(buttonRes)}, null);
    }

    public static void showWarning(FragmentActivity activity, int titleRes, int messageRes, int buttonRes) {
        Dialogs.createMessageDialog(activity, R.drawable.ic_warning, activity.getString(titleRes), activity.getString(messageRes), new String[]{activity.getString(buttonRes)}, null);
    }

    public static void showMessage(FragmentActivity activity, String title, String message, String button) {
        Dialogs.createMessageDialog(activity, null, title, message, new String[]{button}, null);
    }
}
