/*
 * Each register call wraps a listener in a Registration that the Application receives as lifecycle
 * callbacks; pause, stop and destroy events reach the listener only when their status bit is in
 * the registration's flags and the activity is an instance of the watched class. The static map
 * keyed by listener holds at most one registration per listener, and unregister removes it and
 * detaches it from its application.
 */
package utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells a listener each time an activity of a class reaches one of the watched lifecycle states
 * (flags), until the listener is unregistered.
 */
public class ActivityMonitor {
    /**
     * Distinct bits so flags can be combined with |; e.g. STATUS_PAUSED | STATUS_STOPPED = 3
     * watches both.
     */
    public static final int STATUS_PAUSED = 1, STATUS_STOPPED = 2, STATUS_DESTROYED = 4;
    public static final int DEFAULT_FLAGS = STATUS_STOPPED | STATUS_DESTROYED;

    public interface Listener {
        void onRun(Activity activity, int status);
    }

    static final Map<Listener, Registration> registrations = new HashMap<>();

    public static void register(Application application, Class<? extends Activity> activityClass, Listener listener, int flags) {
        // Dropping any earlier registration first keeps one callback per listener; without it the
        // old Registration would stay attached and the listener would be told twice.
        unregister(listener);
        Registration r = new Registration(application, activityClass, listener, flags);
        registrations.put(listener, r);
        application.registerActivityLifecycleCallbacks(r);
    }

    public static boolean unregister(Listener listener) {
        Registration r = registrations.remove(listener);
        if (r == null)
            return false;
        r.application.unregisterActivityLifecycleCallbacks(r);
        return true;
    }

    static class Registration implements Application.ActivityLifecycleCallbacks {
        final Application application;
        final Class<? extends Activity> activityClass;
        final Listener listener;
        final int flags;

        Registration(Application application, Class<? extends Activity> activityClass, Listener listener, int flags) {
            this.application = application;
            this.activityClass = activityClass;
            this.listener = listener;
            this.flags = flags;
        }

        void report(Activity activity, int status) {
            // Both checks must pass: with DEFAULT_FLAGS (6), a pause gives 1 & 6 = 0 and is
            // dropped, while a stop gives 2 & 6 = 2 and reaches the listener.
            if ((flags & status) != 0 && activityClass.isInstance(activity))
                listener.onRun(activity, status);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            report(activity, STATUS_PAUSED);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            report(activity, STATUS_STOPPED);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            report(activity, STATUS_DESTROYED);
        }
    }
}
