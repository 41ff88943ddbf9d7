/*
 * Keeps one Watch per callback, stored in a map and registered with the application given on the
 * first registration. Later register calls only add event bits, so the first class and application
 * stay in use. An exit is reported once per activity: at pause if it is finishing, otherwise when
 * it is destroyed.
 */
package helpers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls back when an activity of a given class enters (is created) or exits (pauses or is
 * destroyed). A callback stays registered, for each event it was registered for, until
 * {@link #unregister(ActivityEventCallback)}.
 */
public final class ActivityLifecycleWatcher {
    /**
     * These are bit flags, combined with | when registering.
     */
    public static final int EVENT_ENTER = 1;
    public static final int EVENT_EXIT = 2;

    public interface ActivityEventCallback {
        void onRun(Activity activity, int event);
    }

    static final Map<ActivityEventCallback, Watch> watches = new ConcurrentHashMap<>();

    private ActivityLifecycleWatcher() {
    }

    public static void register(Application application, Class<? extends Activity> activityClass, ActivityEventCallback callback, int events) {
        // If the callback is already registered, its watch is reused and this call's application
        // and class are ignored. For example, register(A, ENTER) then register(B, EXIT) gives
        // events 3, still for A only.
        Watch watch = watches.get(callback);
        if (watch == null) {
            watch = new Watch(application, activityClass, callback);
            watches.put(callback, watch);
            application.registerActivityLifecycleCallbacks(watch);
        }
        // Bits are only ever added; only unregister clears them.
        watch.events |= events;
    }

    public static void unregister(ActivityEventCallback callback) {
        // Removing the entry first makes dispatch's map check fail for any callback that still
        // arrives.
        Watch watch = watches.remove(callback);
        if (watch != null) watch.application.unregisterActivityLifecycleCallbacks(watch);
    }

    static class Watch implements Application.ActivityLifecycleCallbacks {
        final Application application;
        final Class<? extends Activity> activityClass;
        final ActivityEventCallback callback;
        /**
         * Weak keys keep this set from holding activities alive.
         */
        final Set<Activity> exited = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
        int events;

        Watch(Application application, Class<? extends Activity> activityClass, ActivityEventCallback callback) {
            this.application = application;
            this.activityClass = activityClass;
            this.callback = callback;
        }

        /**
         * The identity check silences a watch that has been unregistered or replaced.
         */
        void dispatch(Activity activity, int event) {
            if ((events & event) != 0 && activityClass.isInstance(activity) && watches.get(callback) == this)
                callback.onRun(activity, event);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            dispatch(activity, EVENT_ENTER);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // add returns false if the activity is already in the set, so a second pause reports
            // nothing.
            if (activity.isFinishing() && exited.add(activity)) dispatch(activity, EVENT_EXIT);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // An activity already reported at pause is taken out of the set silently; one
            // destroyed without a finishing pause is reported here.
            if (!exited.remove(activity)) dispatch(activity, EVENT_EXIT);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
