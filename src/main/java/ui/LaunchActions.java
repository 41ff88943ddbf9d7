package ui;

import android.app.Application;

import support.RelaunchHelper;

/**
 * Schedules an action on the next resume of an activity of a class, after a delay. Built on
 * RelaunchHelper.
 */
public final class LaunchActions {
    public static final int DEFAULT = RelaunchHelper.MODE_RESUME;

    private LaunchActions() {
    }

    public static void scheduleOnActivity(Application app, Class<?> activityClass, RelaunchHelper.Callback action, int mode, long delay) {
        RelaunchHelper.scheduleAfter(app, activityClass, action, mode, delay);
    }
}
