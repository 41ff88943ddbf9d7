/*
 * Each callback has at most one pending Registration, which observes every activity of the
 * Application until a matching event. At that event it removes itself from the map, unregisters,
 * and runs the callback at once or after the delay on the main thread. Scheduling the same
 * callback again cancels the earlier registration first.
 */
package support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a callback once, the next time an activity of a given class reaches a lifecycle event
 * (created, started, resumed, or resumed after a new launch), optionally after a delay.
 */
public final class RelaunchHelper {
    /** When an activity of the class is created. */
    public static final int MODE_LAUNCH = 1;
    /** When an activity of the class is started. */
    public static final int MODE_START = 2;
    /** When an activity of the class is resumed. */
    public static final int MODE_RESUME = 3;
    /** When an activity of the class is resumed after being newly created. */
    public static final int MODE_WAIT = 4;

    public interface Callback {
        void onRun(Activity activity, int count);
    }

    /**
     * Keyed by callback and guarded by synchronizing on the map itself.
     */
    static final Map<Callback, Registration> registrations = new HashMap<>();
    /**
     * Used only for delayed runs, which always go to the main thread.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());

    private RelaunchHelper() {
    }

    public static void relaunch(Application app, Class<?> activityClass, Callback callback, int mode) {
        scheduleAfter(app, activityClass, callback, mode, 0);
    }

    public static void scheduleRelaunch(Application app, Class<?> activityClass, Runnable runnable, int mode) {
        scheduleRelaunchAfter(app, activityClass, runnable, mode, 0);
    }

    public static void scheduleRelaunchAfter(Application app, Class<?> activityClass, Runnable runnable, int mode, long delay) {
        // A new Callback wraps the runnable on each call, so the cancel in scheduleAfter never
        // matches an earlier schedule of the same runnable and both stay registered.
        scheduleAfter(app, activityClass, (activity, count) -> runnable.run(), mode, delay);
    }

    public static void scheduleAfter(Application app, Class<?> activityClass, Callback callback, int mode, long delay) {
        // Drops any pending registration of this callback so only the newest one fires.
        cancelRelaunch(callback);
        Registration registration = new Registration(app, activityClass, callback, mode, delay);
        synchronized (registrations) {
            // The entry exists before the observer is registered, so a matching event can find and
            // remove it.
            registrations.put(callback, registration);
        }
        app.registerActivityLifecycleCallbacks(registration);
    }

    public static void cancelRelaunch(Callback callback) {
        Registration registration;
        synchronized (registrations) {
            registration = registrations.remove(callback);
        }
        if (registration != null) {
            registration.cancel();
        }
    }

    static final class Registration implements Application.ActivityLifecycleCallbacks {
        final Application app;
        final Class<?> activityClass;
        final Callback callback;
        final int mode;
        final long delay;
        /**
         * created records that a matching activity was created after scheduling; count goes from 0
         * to 1 at the first match, after which this object is unregistered.
         */
        boolean created;
        int count;

        Registration(Application app, Class<?> activityClass, Callback callback, int mode, long delay) {
            this.app = app;
            this.activityClass = activityClass;
            this.callback = callback;
            this.mode = mode;
            this.delay = delay;
        }

        void cancel() {
            app.unregisterActivityLifecycleCallbacks(this);
        }

        private void onEvent(Activity activity, int event) {
            // A null class matches every activity.
            if (activityClass != null && !activityClass.isInstance(activity)) return;
            // In MODE_WAIT a resume counts only after this registration saw a matching creation,
            // so resuming an activity that already existed is ignored.
            if (mode == MODE_WAIT) {
                if (event == MODE_LAUNCH) created = true;
                if (!created || event != MODE_RESUME) return;
            } else if (event != mode) {
                return;
            }
            count++;
            synchronized (registrations) {
                // Leaves the entry alone when a newer registration for the same callback has
                // replaced this one.
                if (registrations.get(callback) == this) registrations.remove(callback);
            }
            cancel();
            final int times = count;
            if (delay > 0) {
                handler.postDelayed(() -> callback.onRun(activity, times), delay);
            } else {
                // Without a delay the callback runs inside the lifecycle callback, before the
                // activity's later events.
                callback.onRun(activity, times);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            onEvent(activity, MODE_LAUNCH);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            onEvent(activity, MODE_START);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            onEvent(activity, MODE_RESUME);
        }

        /**
         * No mode matches pause, stop, state saving or destruction.
         */
        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
