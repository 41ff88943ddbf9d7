package app.dialog;

import androidx.fragment.app.FragmentActivity;

import app.dialogs.MessageDialog;
import app.promise.CompletionCallback;

/**
 * Message dialogs built and shown in one call; the callback receives the button pressed.
 */
public final class DialogFactory {

    private DialogFactory() {
    }

    public static MessageDialog createDialog(FragmentActivity activity, Object icon, String title, String message, String[] buttons, CompletionCallback callback) {
        return MessageDialog.showDialogWithButtons(activity, icon, title, message, buttons, callback);
    }

    public static MessageDialog showMessage(FragmentActivity activity, Object icon, String title, String message, String[] buttons, CompletionCallback callback) {
        return createDialog(activity, icon, title, message, buttons, callback);
    }

    /** A question whose buttons are the choices. */
    public static MessageDialog showChoices(FragmentActivity activity, Object icon, String title, String message, String[] choices, CompletionCallback callback) {
        return createDialog(activity, icon, title, message, choices, callback);
    }

    /** An error with an OK button. */
    public static MessageDialog showError(FragmentActivity activity, String title, String message) {
        return MessageDialog.showMessage(activity, title, message);
    }

    /** The choices of a notice the user accepts or declines (kept with what followed). */
    public static final int ACTION_DECLINE = 0;
    public static final int ACTION_ACCEPT = 1;
}
