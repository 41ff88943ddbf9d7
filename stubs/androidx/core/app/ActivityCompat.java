/*
 * Stand-in for androidx.core.app.ActivityCompat (androidx core, not served here): the platform
 * Activity permission calls behind the compat names the app uses.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
