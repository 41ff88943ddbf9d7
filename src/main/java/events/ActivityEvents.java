package events;

import android.app.Application;

import support.RelaunchHelper;

/**
 * Runs a task once when an activity of a class comes back to the front (EVENT_TRIGGER = resumed).
 * Built on RelaunchHelper.
 */
public final class ActivityEvents {
    public static final int EVENT_TRIGGER = RelaunchHelper.MODE_RESUME;

    private ActivityEvents() {
    }

    public static void runOnActivityEvent(Application app, Class<?> activityClass, Runnable task, int event) {
        RelaunchHelper.scheduleRelaunch(app, activityClass, task, event);
    }
}
