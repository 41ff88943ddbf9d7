package app.ui;

import android.app.Application;

import support.RelaunchHelper;

/**
 * Runs an action once an activity of a class that is being launched shows (is resumed), after a
 * delay: e.g. finishing the screen that opened the editor once the editor is up. Built on
 * RelaunchHelper.
 */
public final class NavigationHelper {
    public static final int defaultOptions = RelaunchHelper.MODE_RESUME;

    private NavigationHelper() {
    }

    /** The callback gets the activity shown and how many times it was shown. */
    public static void launchDelayed(Application app, Class<?> activityClass, RelaunchHelper.Callback callback, int options, long delay) {
        RelaunchHelper.scheduleAfter(app, activityClass, callback, options, delay);
    }

    public static void launchDelayedWithRunnable(Application app, Class<?> activityClass, Runnable runnable, int options, long delay) {
        RelaunchHelper.scheduleRelaunchAfter(app, activityClass, runnable, options, delay);
    }
}
