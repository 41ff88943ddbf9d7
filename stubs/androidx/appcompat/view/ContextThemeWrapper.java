/*
 * Stand-in for androidx.appcompat.view.ContextThemeWrapper (androidx appcompat, not served here):
 * the platform android.view.ContextThemeWrapper under the name the app uses.
 */
package androidx.appcompat.view;

import android.content.Context;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }

    public ContextThemeWrapper(Context base, android.content.res.Resources.Theme theme) {
        super(base, theme);
    }
}
