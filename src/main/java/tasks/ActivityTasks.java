package tasks;

import android.app.Application;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import support.RelaunchHelper;

/**
 * Runs a callback on the next activity of the app that becomes active (resumed, by default),
 * under a tag that can cancel it: e.g. a settings page refreshing the screen the user returns to.
 */
public final class ActivityTasks {
    public static final int DEFAULT_MODE = RelaunchHelper.MODE_RESUME;

    static final Map<String, RelaunchHelper.Callback> scheduled = new HashMap<>();

    private ActivityTasks() {
    }

    /** The callback runs on the handler, delay ms after the activity reached the mode's event. */
    public static void schedule(Application app, Handler handler, RelaunchHelper.Callback callback, int mode, long delay, String tag) {
        RelaunchHelper.Callback posted = (activity, count) -> {
            synchronized (scheduled) {
                scheduled.remove(tag);
            }
            handler.postDelayed(() -> callback.onRun(activity, count), delay);
        };
        synchronized (scheduled) {
            cancel(tag);
            scheduled.put(tag, posted);
        }
        RelaunchHelper.scheduleAfter(app, null, posted, mode, 0);
    }

    public static void cancel(String tag) {
        RelaunchHelper.Callback callback;
        synchronized (scheduled) {
            callback = scheduled.remove(tag);
        }
        if (callback != null)
            RelaunchHelper.cancelRelaunch(callback);
    }
}
