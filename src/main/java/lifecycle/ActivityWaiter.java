package lifecycle;

import android.app.Application;

import support.RelaunchHelper;

/**
 * Waits for an activity of a class to be resumed, then runs the callback after the delay. Built on
 * RelaunchHelper.
 */
public final class ActivityWaiter {
    private ActivityWaiter() {
    }

    public static void waitForActivity(Application app, Class<?> activityClass, RelaunchHelper.Callback callback, long delay) {
        RelaunchHelper.scheduleAfter(app, activityClass, callback, RelaunchHelper.MODE_RESUME, delay);
    }
}
