// Stand-in for TapTargetView's com.getkeepsafe.taptargetview.TapTarget (not served by any registry
// here): one thing to point at (a view, a toolbar item or a rectangle of the screen) with its title,
// description and colours. Its bounds on screen are read when it is shown.
package com.getkeepsafe.taptargetview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ImageButton;
import android.widget.Toolbar;

public class TapTarget {
    final CharSequence title;
    final CharSequence description;
    private final View view;
    private final Rect bounds;
    private final Toolbar toolbar;
    private final int toolbarPart;
    private static final int PART_MENU_ITEM = 1, PART_NAVIGATION = 2, PART_OVERFLOW = 3;
    private int menuItemId;

    private int id = -1;
    boolean cancelable = true;
    boolean transparentTarget;
    int targetRadius = 44;
    int outerCircleColorRes = -1;
    int targetCircleColorRes = -1;
    int dimColorRes = -1;
    int textColorRes = -1;
    int descriptionTextDimenRes = -1;
    Drawable icon;

    private TapTarget(View view, Rect bounds, Toolbar toolbar, int toolbarPart, CharSequence title, CharSequence description) {
        this.view = view;
        this.bounds = bounds;
        this.toolbar = toolbar;
        this.toolbarPart = toolbarPart;
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        return new TapTarget(view, null, null, 0, title, description);
    }

    public static TapTarget forBounds(Rect bounds, CharSequence title, CharSequence description) {
        return new TapTarget(null, new Rect(bounds), null, 0, title, description);
    }

    public static TapTarget forToolbarMenuItem(Toolbar toolbar, int menuItemId, CharSequence title, CharSequence description) {
        TapTarget target = new TapTarget(null, null, toolbar, PART_MENU_ITEM, title, description);
        target.menuItemId = menuItemId;
        return target;
    }

    public static TapTarget forToolbarNavigationIcon(Toolbar toolbar, CharSequence title, CharSequence description) {
        return new TapTarget(null, null, toolbar, PART_NAVIGATION, title, description);
    }

    public static TapTarget forToolbarOverflow(Toolbar toolbar, CharSequence title, CharSequence description) {
        return new TapTarget(null, null, toolbar, PART_OVERFLOW, title, description);
    }

    public TapTarget cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public TapTarget descriptionTextDimen(int dimenRes) {
        this.descriptionTextDimenRes = dimenRes;
        return this;
    }

    public TapTarget dimColor(int colorRes) {
        this.dimColorRes = colorRes;
        return this;
    }

    public TapTarget icon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public TapTarget id(int id) {
        this.id = id;
        return this;
    }

    public int id() {
        return id;
    }

    public TapTarget outerCircleColor(int colorRes) {
        this.outerCircleColorRes = colorRes;
        return this;
    }

    public TapTarget targetCircleColor(int colorRes) {
        this.targetCircleColorRes = colorRes;
        return this;
    }

    public TapTarget targetRadius(int targetRadiusDp) {
        this.targetRadius = targetRadiusDp;
        return this;
    }

    public TapTarget textColor(int colorRes) {
        this.textColorRes = colorRes;
        return this;
    }

    public TapTarget transparentTarget(boolean transparent) {
        this.transparentTarget = transparent;
        return this;
    }

    /** Where the target is on screen now, or null when its view cannot be found. */
    Rect bounds() {
        if (bounds != null) return bounds;
        View target = view;
        if (toolbar != null) {
            if (toolbarPart == PART_MENU_ITEM) target = toolbar.findViewById(menuItemId);
            else if (toolbarPart == PART_NAVIGATION) target = findNavigationButton(toolbar);
            else target = findOverflowButton(toolbar);
        }
        // When the toolbar part or view cannot be found, this stub returns null, and the sequence
        // then centres the overlay on the window. TapTargetView's own toolbar targets throw
        // IllegalStateException when they cannot find the navigation button.
        if (target == null) return null;
        int[] location = new int[2];
        target.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + target.getWidth(), location[1] + target.getHeight());
    }

    int color(Context context, int colorRes, int fallback) {
        return colorRes == -1 ? fallback : context.getColor(colorRes);
    }

    private static View findNavigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon())
                return child;
        }
        return null;
    }

    private static View findOverflowButton(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ActionMenuView) {
                ActionMenuView menu = (ActionMenuView) child;
                return menu.getChildCount() > 0 ? menu.getChildAt(menu.getChildCount() - 1) : null;
            }
            if (child instanceof ViewGroup) {
                View found = findOverflowButton((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }
}
