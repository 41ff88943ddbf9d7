package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager whose pages can be locked against the finger: with swipe on touch off, only code (the
 * screen's buttons, its timers) moves between pages.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {
    boolean swipeOnTouchModeEnable = true;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeOnTouchModeEnable(boolean enable) {
        this.swipeOnTouchModeEnable = enable;
    }

    public boolean isSwipeOnTouchModeEnable() {
        return swipeOnTouchModeEnable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return swipeOnTouchModeEnable && super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return swipeOnTouchModeEnable && super.onTouchEvent(e);
    }
}
