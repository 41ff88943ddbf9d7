// Stand-in for com.google.android.material.appbar.AppBarLayout (Material components, not served here):
// a vertical LinearLayout holding the app bars. Collapsing with the content's scrolling only
// decorates; this bar stays expanded and tells its listeners its offset (0) after its first layout.
package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AppBarLayout extends LinearLayout {
    private final List<OnOffsetChangedListener> listeners = new ArrayList<>();
    private boolean offsetDispatched;

    public AppBarLayout(Context context) { this(context, null); }

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addOnOffsetChangedListener(OnOffsetChangedListener listener) { if (listener != null && !listeners.contains(listener)) listeners.add(listener); }

    public void removeOnOffsetChangedListener(OnOffsetChangedListener listener) { listeners.remove(listener); }

    /** How far the bar could scroll away: each child's height above its minimum height. */
    public int getTotalScrollRange() {
        int range = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() != GONE) range += Math.max(0, c.getHeight() - c.getMinimumHeight());
        }
        return range;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // the offset never changes: told once (a listener that relayouts must not loop)
        if (offsetDispatched) return;
        offsetDispatched = true;
        for (OnOffsetChangedListener listener : new ArrayList<>(listeners)) listener.onOffsetChanged(this, 0);
    }

    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }
}
