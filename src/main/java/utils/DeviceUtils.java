package utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import app.utils.ViewUtils;

/**
 * Screen orientation, device class and system bars of the device the app runs on.
 */
public final class DeviceUtils {

    /** The default feedback vibration, in milliseconds. */
    static final long DEFAULT_VIBRATION = 45L;

    private DeviceUtils() {
    }

    /** A large screen: at least 600dp on its smallest side. */
    public static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    /** The orientation the activity asked for (to put it back later). */
    public static int getScreenOrientation(Activity activity) {
        return activity == null ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : activity.getRequestedOrientation();
    }

    /**
     * Keeps the activity in the orientation it shows now (whichever way the display is turned);
     * returns the orientation it asked for before.
     */
    public static int lockScreenOrientation(Activity activity) {
        if (activity == null)
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        int original = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        return original;
    }

    /**
     * The device's screen policy: a phone stays in portrait, a tablet turns freely.
     */
    public static void applyConfiguration(Activity activity) {
        if (activity == null)
            return;
        activity.setRequestedOrientation(isTablet(activity) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** Shows or hides the status and navigation bars of the activity's window. */
    public static void showSystemUI(Activity activity, boolean show) {
        if (activity == null || activity.getWindow() == null)
            return;
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        if (controller == null)
            return;
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        if (show) {
            controller.show(bars);
        } else {
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(bars);
        }
    }

    /** Whether part of the view is on screen. */
    public static boolean isViewVisible(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return false;
        return view.getLocalVisibleRect(new Rect());
    }

    public static void vibrate(Context context) {
        vibrate(context, DEFAULT_VIBRATION);
    }

    public static void vibrate(Context context, long millis) {
        ViewUtils.vibrate(context, millis);
    }

    public static void hideKeyboard(Activity activity) {
        ViewUtils.hideKeyboard(activity);
    }
}
