package app.events;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import events.ActivityWatcher;

/**
 * Hooks on the life of the app's activities, built on ActivityWatcher: a callback run once when
 * an activity of a class is next started or resumed (runWhenAvailable, runWhenResumed, schedule,
 * runWhenActive), or at once when one is resumed already (runWhenReady, runOnActivity); a hook
 * run each time (register) until unregistered. Modes are the point waited for.
 */
public final class ActivityHooks {

    static final String TAG = "ActivityHooks";

    public static final int MODE_STARTED = ActivityWatcher.ON_START;
    public static final int MODE_RESUMED = ActivityWatcher.ON_RESUME;
    public static final int ON_RESUME = MODE_RESUMED;
    public static final int DEFAULT_MODE = MODE_RESUMED;
    public static final int TRIGGER_DEFAULT = MODE_RESUMED;
    public static final int MODE_ONCE = MODE_RESUMED;
    public static final int MODE_REPEAT = MODE_RESUMED;

    public interface RunCallback extends ActivityWatcher.Callback {
    }

    public interface Hook extends ActivityWatcher.Callback {
    }

    public interface OnRunListener extends ActivityWatcher.Callback {
    }

    static final Set<String> pending = Collections.synchronizedSet(new HashSet<>());

    private ActivityHooks() {
    }

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    /** Notes that the named flow waits for an activity. */
    public static void markPending(String name) {
        pending.add(name);
    }

    /** Runs the callback delay ms after an activity of the class next reaches the mode's point. */
    public static void schedule(Application app, Class<?> activityClass, ActivityWatcher.Callback callback, int mode, int delay, String tag) {
        logEvent("schedule " + tag);
        ActivityWatcher.add(app, activityClass, callback, mode, delay, false, false);
    }

    public static void runWhenActive(Application app, Class<?> activityClass, Runnable runnable, int mode) {
        ActivityWatcher.add(app, activityClass, (activity, count) -> runnable.run(), mode, 0, false, false);
    }

    public static void runWhenAvailable(Application app, Class<?> activityClass, ActivityWatcher.Callback callback, int mode, long delay) {
        ActivityWatcher.add(app, activityClass, callback, mode, delay, false, false);
    }

    public static void runWhenResumed(Application app, Class<?> activityClass, Runnable runnable, int mode, long delay) {
        ActivityWatcher.add(app, activityClass, (activity, count) -> runnable.run(), mode, delay, false, false);
    }

    /** Runs at once when an activity of the class is at the mode's point, else when one reaches it. */
    public static void runWhenReady(Application app, Class<?> activityClass, Runnable runnable, int mode) {
        ActivityWatcher.add(app, activityClass, (activity, count) -> runnable.run(), mode, 0, false, true);
    }

    public static void runOnActivity(Application app, Class<?> activityClass, ActivityWatcher.Callback callback, int mode) {
        ActivityWatcher.add(app, activityClass, callback, mode, 0, false, true);
    }

    /** Runs the hook each time an activity of the class reaches the mode's point, until unregistered. */
    public static void register(Application app, Class<?> activityClass, ActivityWatcher.Callback hook, int mode) {
        ActivityWatcher.add(app, activityClass, hook, mode, 0, true, false);
    }

    public static void register(Application app, Class<?> activityClass, ActivityWatcher.Callback hook, int mode, long delay, String name) {
        ActivityWatcher.add(app, activityClass, hook, mode, delay, true, false);
    }

    public static void unregister(ActivityWatcher.Callback hook) {
        ActivityWatcher.unwatch(hook);
    }
}
