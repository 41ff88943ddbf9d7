package com.android.qmaker.core.uis.views;

import android.view.View;

import android.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

/** Helpers on toolbars. */
public final class ToolbarUtils {
    private ToolbarUtils() {
    }

    /** The view of the toolbar's first shown menu item (in its ActionMenuView), or null. */
    public static View findMenuItemView(Toolbar toolbar) {
        if (toolbar == null) return null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ActionMenuView && ((ActionMenuView) child).getChildCount() > 0)
                return ((ActionMenuView) child).getChildAt(0);
        }
        return null;
    }
}
