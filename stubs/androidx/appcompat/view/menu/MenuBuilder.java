/*
 * Stand-in for androidx.appcompat.view.menu.MenuBuilder (androidx appcompat, not served here): the
 * platform's own menu implementation (com.android.internal.view.menu.MenuBuilder), a Menu that a
 * MenuInflater fills.
 */
package androidx.appcompat.view.menu;

import android.content.Context;

public class MenuBuilder extends com.android.internal.view.menu.MenuBuilder {
    public MenuBuilder(Context context) {
        super(context);
    }
}
