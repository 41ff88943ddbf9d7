package events;

import android.app.Application;

import support.RelaunchHelper;

/**
 * Runs a callback once an activity of a class being launched is resumed. Built on RelaunchHelper.
 */
public final class ActivityLauncher {
    public static final int DEFAULT_FLAGS = RelaunchHelper.MODE_RESUME;

    public interface RunCallback extends RelaunchHelper.Callback {
    }

    private ActivityLauncher() {
    }

    public static void launch(Application app, Class<?> activityClass, RunCallback callback, int flags) {
        RelaunchHelper.relaunch(app, activityClass, callback, flags);
    }
}
