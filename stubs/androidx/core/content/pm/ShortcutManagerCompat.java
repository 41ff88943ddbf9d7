/*
 * Stand-in for androidx.core.content.pm.ShortcutManagerCompat (androidx core, not served here):
 * asks the platform ShortcutManager to pin a shortcut.
 */
package androidx.core.content.pm;

import android.content.Context;
import android.content.IntentSender;
import android.content.pm.ShortcutManager;

public class ShortcutManagerCompat {
    public static boolean requestPinShortcut(Context context, ShortcutInfoCompat shortcut, IntentSender callback) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        return manager != null && manager.isRequestPinShortcutSupported() && manager.requestPinShortcut(shortcut.mInfo, callback);
    }
}
