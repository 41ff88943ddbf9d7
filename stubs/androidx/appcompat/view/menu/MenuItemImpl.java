/*
 * Stand-in for androidx.appcompat.view.menu.MenuItemImpl (androidx appcompat, not served here):
 * the type of a menu item that can run its own action (click listener, intent) with invoke().
 * Items of the platform's menus are not of this type.
 */
package androidx.appcompat.view.menu;

import android.view.MenuItem;

public abstract class MenuItemImpl implements MenuItem {
    public abstract boolean invoke();
}
