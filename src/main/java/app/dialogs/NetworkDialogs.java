package app.dialogs;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.quizzer.core.R;

import app.dialog.CommonDialog;

/**
 * The "no network" dialogs of the features that need the internet.
 */
public final class NetworkDialogs {
    private NetworkDialogs() {
    }

    /** Tells the user to connect; shown at once, closed with OK. */
    public static CommonDialog showOfflineDialog(FragmentActivity activity) {
        return MessageDialog.show(activity, null, activity.getString(R.string.network_error_title),
                activity.getString(R.string.network_error_message), new String[]{activity.getString(R.string.action_ok)}, null);
    }

    /** Same, with a Retry button that runs retry. */
    public static CommonDialog showOfflineRetryDialog(FragmentActivity activity, Runnable retry) {
        return MessageDialog.show(activity, null, activity.getString(R.string.network_error_title),
                activity.getString(R.string.network_error_message),
                new String[]{activity.getString(R.string.action_retry), activity.getString(R.string.action_ok)},
                which -> {
                    if (Integer.valueOf(android.content.DialogInterface.BUTTON_POSITIVE).equals(which) && retry != null)
                        retry.run();
                });
    }
}
