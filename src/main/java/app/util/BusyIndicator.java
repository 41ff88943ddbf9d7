package app.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Marks an activity busy during a long job (an export): the screen stays on until the job is
 * over. hide may be called from any thread.
 */
public final class BusyIndicator {

    private BusyIndicator() {
    }

    public static void show(final Activity activity) {
        activity.runOnUiThread(() -> activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    public static void hide(final Activity activity) {
        activity.runOnUiThread(() -> activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }
}
