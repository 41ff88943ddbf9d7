package app.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import java.util.WeakHashMap;

/**
 * Locks an activity while a job runs: the screen orientation is fixed (so the activity is not
 * recreated) and touches are ignored; unlock restores both.
 */
public final class ActivityLocks {
    static final WeakHashMap<Activity, Integer> orientations = new WeakHashMap<>();

    private ActivityLocks() {
    }

    public static void lock(Activity activity) {
        if (activity == null || orientations.containsKey(activity)) return;
        orientations.put(activity, activity.getRequestedOrientation());
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public static void unlock(Activity activity) {
        if (activity == null) return;
        Integer orientation = orientations.remove(activity);
        if (orientation == null) return;
        activity.setRequestedOrientation(orientation);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
