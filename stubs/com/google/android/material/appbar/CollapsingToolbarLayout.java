// Stand-in for com.google.android.material.appbar.CollapsingToolbarLayout (Material components, not
// served here): a FrameLayout around an app bar's toolbar and backdrop; its title is shown by the
// toolbar it holds.
package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toolbar;

public class CollapsingToolbarLayout extends FrameLayout {
    private CharSequence title;

    public CollapsingToolbarLayout(Context context) { this(context, null); }

    public CollapsingToolbarLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setTitle(CharSequence title) {
        // The same title again changes nothing (the bar's offset listeners set it after every layout).
        if (title != null && title.equals(this.title)) return;
        this.title = title;
        Toolbar toolbar = findToolbar(this);
        if (toolbar != null) toolbar.setTitle(title);
    }

    public CharSequence getTitle() { return title; }

    private static Toolbar findToolbar(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View c = group.getChildAt(i);
            if (c instanceof Toolbar) return (Toolbar) c;
        }
        return null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (title != null) setTitle(title);
    }
}
