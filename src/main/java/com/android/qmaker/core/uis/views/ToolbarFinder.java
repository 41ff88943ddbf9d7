package com.android.qmaker.core.uis.views;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

/** Finds the toolbar in a view hierarchy. */
public final class ToolbarFinder {
    private ToolbarFinder() {
    }

    /** The first Toolbar under root (depth first), or null. */
    public static Toolbar find(View root) {
        if (root instanceof Toolbar) return (Toolbar) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
