/*
 * Stand-in for androidx.appcompat.widget.PopupMenu (androidx appcompat, not served here): hands
 * its menu, inflation, showing and listeners on to the platform android.widget.PopupMenu.
 * Only the members that the app calls.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class PopupMenu {
    private final android.widget.PopupMenu mPopup;

    public PopupMenu(Context context, View anchor) {
        this(context, anchor, Gravity.NO_GRAVITY);
    }

    public PopupMenu(Context context, View anchor, int gravity) {
        mPopup = new android.widget.PopupMenu(context, anchor, gravity);
    }

    /**
     * Gives the platform popup's menu, so its items are not appcompat MenuItemImpl, unlike
     * androidx, where getMenu returns appcompat's own MenuBuilder.
     */
    public Menu getMenu() {
        return mPopup.getMenu();
    }

    public MenuInflater getMenuInflater() {
        return mPopup.getMenuInflater();
    }

    public void inflate(int menuRes) {
        mPopup.inflate(menuRes);
    }

    public void show() {
        mPopup.show();
    }

    public void dismiss() {
        mPopup.dismiss();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mPopup.setOnMenuItemClickListener(listener == null ? null : listener::onMenuItemClick);
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mPopup.setOnDismissListener(listener == null ? null : menu -> listener.onDismiss(this));
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public interface OnDismissListener {
        void onDismiss(PopupMenu menu);
    }
}
