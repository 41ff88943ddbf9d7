package events;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs callbacks when an activity of a class reaches a point of its life: created (FLAG_CREATED,
 * FLAG_RECREATED, MODE_NEXT: the next one created), paused (WATCH_INTERVAL: the next pause, where
 * a callback can see whether it is finishing), or shown (MODE_CURRENT, MODE_LATEST: the one alive
 * now, else the next one resumed). It keeps track of the app's activities once installed on the
 * application (the app's Application does it when created).
 */
public final class ActivityWatcher {

    public static final int FLAG_CREATED = 1;
    public static final int FLAG_RECREATED = 2;
    public static final int MODE_NEXT = 3;
    public static final int MODE_CURRENT = 4;
    public static final int MODE_LATEST = 5;
    public static final int WATCH_INTERVAL = 6;

    /** Lifecycle points a registration waits for. */
    public static final int ON_CREATE = 1, ON_START = 2, ON_RESUME = 3, ON_PAUSE = 4;

    public interface Callback {
        void onRun(Activity activity, int count);
    }

    static final class Registration {
        final Class<?> activityClass;
        final Callback callback;
        final int event;
        final long delay;
        final boolean persistent;
        int count;

        Registration(Class<?> activityClass, Callback callback, int event, long delay, boolean persistent) {
            this.activityClass = activityClass;
            this.callback = callback;
            this.event = event;
            this.delay = delay;
            this.persistent = persistent;
        }
    }

    static final Handler handler = new Handler(Looper.getMainLooper());
    static final List<Registration> registrations = new CopyOnWriteArrayList<>();
    /** The live activities, oldest first, with the last lifecycle point each reached. */
    static final Map<Activity, Integer> activities = new LinkedHashMap<>();
    static final List<Application> installed = new ArrayList<>();

    private ActivityWatcher() {
    }

    static final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            reached(activity, ON_CREATE);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            reached(activity, ON_START);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            reached(activity, ON_RESUME);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            reached(activity, ON_PAUSE);
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (activities) {
                activities.remove(activity);
            }
        }
    };

    /** Starts keeping track of the application's activities (once per application). */
    public static void install(Application app) {
        synchronized (installed) {
            if (app == null || installed.contains(app))
                return;
            installed.add(app);
        }
        app.registerActivityLifecycleCallbacks(tracker);
    }

    public static void watch(Application app, Class<?> activityClass, Callback callback, int mode) {
        watchDelayed(app, activityClass, callback, mode, 0);
    }

    /** As watch, the callback running delay ms after the point is reached. */
    public static void watchDelayed(Application app, Class<?> activityClass, Callback callback, int mode, long delay) {
        switch (mode) {
            case MODE_CURRENT:
            case MODE_LATEST:
                add(app, activityClass, callback, ON_RESUME, delay, false, true);
                break;
            case WATCH_INTERVAL:
                add(app, activityClass, callback, ON_PAUSE, delay, false, false);
                break;
            default:
                add(app, activityClass, callback, ON_CREATE, delay, false, false);
                break;
        }
    }

    /** Removes the callback's registrations. */
    public static void unwatch(Callback callback) {
        for (Registration registration : registrations)
            if (registration.callback == callback)
                registrations.remove(registration);
    }

    /**
     * Registers the callback for the point of an activity of the class (any activity when the
     * class is null). With now, an activity alive that already reached it gets it at once.
     * A persistent registration is kept until unwatched.
     */
    public static void add(Application app, Class<?> activityClass, Callback callback, int event, long delay, boolean persistent, boolean now) {
        install(app);
        Registration registration = new Registration(activityClass, callback, event, delay, persistent);
        Activity current = now ? latest(activityClass, event) : null;
        if (current != null) {
            run(registration, current);
            if (!persistent)
                return;
        }
        registrations.add(registration);
    }

    /** The most recent live activity of the class that reached the point (and is not finishing). */
    static Activity latest(Class<?> activityClass, int event) {
        Activity found = null;
        synchronized (activities) {
            for (Map.Entry<Activity, Integer> entry : activities.entrySet()) {
                Activity activity = entry.getKey();
                boolean reached = event == ON_RESUME ? entry.getValue() == ON_RESUME : entry.getValue() >= event;
                if (reached && !activity.isFinishing() && (activityClass == null || activityClass.isInstance(activity)))
                    found = activity;
            }
        }
        return found;
    }

    static void reached(Activity activity, int event) {
        synchronized (activities) {
            activities.remove(activity);
            activities.put(activity, event);
        }
        for (Registration registration : registrations) {
            if (registration.event != event || (registration.activityClass != null && !registration.activityClass.isInstance(activity)))
                continue;
            if (!registration.persistent)
                registrations.remove(registration);
            run(registration, activity);
        }
    }

    static void run(final Registration registration, final Activity activity) {
        final int count = ++registration.count;
        if (registration.delay > 0)
            handler.postDelayed(() -> registration.callback.onRun(activity, count), registration.delay);
        else
            handler.post(() -> registration.callback.onRun(activity, count));
    }
}
