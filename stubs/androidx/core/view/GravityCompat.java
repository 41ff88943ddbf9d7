/*
 * Stand-in for androidx.core.view.GravityCompat (androidx core, not served here): the relative
 * gravity constants of the platform.
 */
package androidx.core.view;

import android.view.Gravity;

public class GravityCompat {
    public static final int START = Gravity.START;
    public static final int END = Gravity.END;
}
