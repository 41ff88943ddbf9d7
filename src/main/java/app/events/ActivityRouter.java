package app.events;

import android.app.Application;

import support.RelaunchHelper;

/**
 * Runs a callback once when an activity of a class is started or resumed (FLAG_DELAY: resumed,
 * then after the given delay). Built on RelaunchHelper.
 */
public final class ActivityRouter {
    public static final int FLAG_START = RelaunchHelper.MODE_START;
    public static final int FLAG_RESUME = RelaunchHelper.MODE_RESUME;
    public static final int FLAG_DELAY = RelaunchHelper.MODE_RESUME;

    private ActivityRouter() {
    }

    public static void runOnActivity(Application app, Class<?> activityClass, RelaunchHelper.Callback callback, int flag) {
        RelaunchHelper.relaunch(app, activityClass, callback, flag);
    }

    public static void runOnActivityDelayed(Application app, Class<?> activityClass, RelaunchHelper.Callback callback, int flag, long delay) {
        RelaunchHelper.scheduleAfter(app, activityClass, callback, flag, delay);
    }
}
