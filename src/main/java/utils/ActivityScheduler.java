package utils;

import android.app.Application;

import events.ActivityWatcher;

/**
 * Runs a listener once when an activity of a class next reaches a point of its life (by default
 * when it is paused, where the listener can see whether it is finishing). Built on
 * ActivityWatcher.
 */
public final class ActivityScheduler {

    public static final int DEFAULT_MODE = ActivityWatcher.ON_PAUSE;

    public interface OnRunListener extends ActivityWatcher.Callback {
    }

    private ActivityScheduler() {
    }

    public static void schedule(Application app, Class<?> activityClass, OnRunListener listener, int mode) {
        ActivityWatcher.add(app, activityClass, listener, mode, 0, false, false);
    }
}
