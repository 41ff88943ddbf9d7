/*
 * Stand-in for androidx.core.view.MenuItemCompat (androidx core, not served here): the platform
 * MenuItem calls behind the compat names the app uses.
 */
package androidx.core.view;

import android.view.ActionProvider;
import android.view.MenuItem;

public class MenuItemCompat {
    public static ActionProvider getActionProvider(MenuItem item) {
        return item.getActionProvider();
    }

    public static MenuItem setActionProvider(MenuItem item, ActionProvider provider) {
        return item.setActionProvider(provider);
    }

    public static MenuItem setOnActionExpandListener(MenuItem item, OnActionExpandListener listener) {
        return item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return listener.onMenuItemActionExpand(menuItem);
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return listener.onMenuItemActionCollapse(menuItem);
            }
        });
    }

    public interface OnActionExpandListener {
        boolean onMenuItemActionExpand(MenuItem item);

        boolean onMenuItemActionCollapse(MenuItem item);
    }
}
