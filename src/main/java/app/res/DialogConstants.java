package app.res;

import com.quasatro.quizzer.core.R;

/**
 * Icons of the common dialogs (input, message, lock, timer, access denied) and of the media
 * controls.
 */
public abstract class DialogConstants {

    public static int defaultIcon = R.drawable.dialog_icon;
    public static int ic_input = R.drawable.ic_input;
    public static int ic_message = R.drawable.ic_message;
    public static int messageDialog = R.drawable.ic_message;
    public static int ic_lock = R.drawable.ic_lock;
    public static int ic_timer = R.drawable.ic_timer;
    public static int ic_access_denied = R.drawable.ic_access_denied;
    public static int playIcon = R.drawable.ic_play;
    public static int pauseIcon = R.drawable.ic_pause_circle_outline_gray_24dp;
    public static int stopIcon = R.drawable.ic_stop;
    public static int deleteIcon = R.drawable.ic_delete;
    // Named resources read by callers: values from aapt's R.
    public static int toastBackground = R.drawable.toast_background;
    // End of named resources.
}
