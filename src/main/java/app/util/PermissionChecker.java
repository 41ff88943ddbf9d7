package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the app holds a runtime permission.
 */
public class PermissionChecker {
    public static boolean isGranted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
