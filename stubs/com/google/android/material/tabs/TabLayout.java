// Stand-in for com.google.android.material.tabs.TabLayout (Material components, not served here): a
// horizontal row of tabs titled by a ViewPager's adapter (setupWithViewPager); a tap on a tab pages
// the pager, a page change selects its tab, and the selected tab is underlined.
package com.google.android.material.tabs;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Each tab is a bare TextView that is dimmed when not selected, unlike Material's tab views with
 * icons and text colours. The underline is white until it is set, not taken from the theme.
 */
public class TabLayout extends HorizontalScrollView {
    public static final int MODE_SCROLLABLE = 0, MODE_FIXED = 1;
    private final LinearLayout strip;
    private final Paint indicator = new Paint();
    private ViewPager pager;
    private PagerAdapter adapter;
    private int selected = -1, mode = MODE_FIXED;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() { populate(); }
    };
    /**
     * Only the selected page is followed, so the underline jumps to the new tab instead of sliding
     * with the page scroll as in Material.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) { select(position); }
    };

    public TabLayout(Context context) { this(context, null); }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indicator.setColor(0xFFFFFFFF);
    }

    public void setSelectedTabIndicatorColor(int color) { indicator.setColor(color); invalidate(); }

    public void setTabMode(int mode) { this.mode = mode; populate(); }

    public void setupWithViewPager(ViewPager viewPager) { setupWithViewPager(viewPager, true); }

    /**
     * With autoRefresh, Material's version also follows a new adapter set on the pager later; this
     * one keeps the adapter the pager had at this call.
     */
    public void setupWithViewPager(ViewPager viewPager, boolean autoRefresh) {
        if (pager != null) pager.removeOnPageChangeListener(pageListener);
        if (adapter != null) adapter.unregisterDataSetObserver(observer);
        pager = viewPager;
        adapter = viewPager == null ? null : viewPager.getAdapter();
        if (pager != null) pager.addOnPageChangeListener(pageListener);
        if (adapter != null && autoRefresh) adapter.registerDataSetObserver(observer);
        populate();
    }

    public int getTabCount() { return strip.getChildCount(); }

    public int getSelectedTabPosition() { return selected; }

    void populate() {
        strip.removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setPadding((int) (12 * density), (int) (12 * density), (int) (12 * density), (int) (12 * density));
            tab.setOnClickListener(v -> { if (pager != null) pager.setCurrentItem(position); else select(position); });
            strip.addView(tab, mode == MODE_FIXED ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        selected = -1;
        if (count > 0) select(pager != null ? pager.getCurrentItem() : 0);
    }

    void select(int position) {
        selected = position;
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : .7f);
        }
        View tab = strip.getChildAt(position);
        if (tab != null) post(() -> smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0));
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = selected < 0 ? null : strip.getChildAt(selected);
        if (tab != null) {
            int h = (int) (2 * getResources().getDisplayMetrics().density);
            canvas.drawRect(tab.getLeft(), getHeight() - h, tab.getRight(), getHeight(), indicator);
        }
    }
}
