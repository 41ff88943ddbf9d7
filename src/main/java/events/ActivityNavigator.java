package events;

import android.app.Application;

import support.RelaunchHelper;

/**
 * Runs a callback once the activity of a class navigated to is resumed. Built on RelaunchHelper.
 */
public final class ActivityNavigator {
    public static final int DEFAULT_FLAGS = RelaunchHelper.MODE_RESUME;

    public interface NavigationCallback extends RelaunchHelper.Callback {
    }

    private ActivityNavigator() {
    }

    public static void navigate(Application app, Class<?> activityClass, NavigationCallback callback, int flags) {
        RelaunchHelper.relaunch(app, activityClass, callback, flags);
    }
}
