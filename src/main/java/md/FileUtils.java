package md;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import java.util.WeakHashMap;

/**
 * Holds a screen steady while an onboarding runs over it: prepare locks its orientation (a
 * rotation would recreate it under the tour), restore gives back the orientation it asked for.
 */
public final class FileUtils {
    static final WeakHashMap<Activity, Integer> orientations = new WeakHashMap<>();

    private FileUtils() {
    }

    public static void prepare(Activity activity) {
        if (activity == null || orientations.containsKey(activity)) return;
        orientations.put(activity, activity.getRequestedOrientation());
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void restore(Activity activity) {
        if (activity == null) return;
        Integer orientation = orientations.remove(activity);
        if (orientation != null) activity.setRequestedOrientation(orientation);
    }
}
