// Stand-in for com.google.android.material.snackbar.BaseTransientBottomBar (Material components, not
// served here): a bar view shown at the bottom of a parent for a duration, one at a time, telling its
// callbacks when it is shown and why it was dismissed.
package com.google.android.material.snackbar;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Material's, the bar is added and removed without animation, its callbacks run at once,
 * and no swipe dismisses it, so DISMISS_EVENT_SWIPE is never sent here.
 */
public abstract class BaseTransientBottomBar<B extends BaseTransientBottomBar<B>> {
    public static final int LENGTH_INDEFINITE = -2, LENGTH_SHORT = -1, LENGTH_LONG = 0;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static BaseTransientBottomBar<?> current;

    final ViewGroup parent;
    final View view;
    private int duration;
    private final List<BaseCallback<B>> callbacks = new ArrayList<>();
    private final Runnable timeout = () -> dispatchDismiss(BaseCallback.DISMISS_EVENT_TIMEOUT);

    protected BaseTransientBottomBar(ViewGroup parent, View content) {
        this.parent = parent;
        this.view = content;
    }

    public View getView() { return view; }

    @SuppressWarnings("unchecked")
    public B setDuration(int duration) { this.duration = duration; return (B) this; }

    public int getDuration() { return duration; }

    @SuppressWarnings("unchecked")
    public B addCallback(BaseCallback<B> callback) { if (callback != null) callbacks.add(callback); return (B) this; }

    @SuppressWarnings("unchecked")
    public B removeCallback(BaseCallback<B> callback) { callbacks.remove(callback); return (B) this; }

    public boolean isShown() { return current == this && view.getParent() != null; }

    /** Shows the bar, replacing the one shown before; it is dismissed after its duration unless indefinite. */
    @SuppressWarnings("unchecked")
    public void show() {
        if (current != null && current != this) current.dispatchDismiss(BaseCallback.DISMISS_EVENT_CONSECUTIVE);
        current = this;
        if (view.getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            parent.addView(view, lp);
        }
        for (BaseCallback<B> c : new ArrayList<>(callbacks)) c.onShown((B) this);
        HANDLER.removeCallbacks(timeout);
        if (duration != LENGTH_INDEFINITE) HANDLER.postDelayed(timeout, duration == LENGTH_SHORT ? 1500 : duration == LENGTH_LONG ? 2750 : duration);
    }

    public void dismiss() { dispatchDismiss(BaseCallback.DISMISS_EVENT_MANUAL); }

    @SuppressWarnings("unchecked")
    void dispatchDismiss(int event) {
        HANDLER.removeCallbacks(timeout);
        if (current != this) return;
        current = null;
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        for (BaseCallback<B> c : new ArrayList<>(callbacks)) c.onDismissed((B) this, event);
    }

    public abstract static class BaseCallback<B> {
        public static final int DISMISS_EVENT_SWIPE = 0, DISMISS_EVENT_ACTION = 1, DISMISS_EVENT_TIMEOUT = 2,
                DISMISS_EVENT_MANUAL = 3, DISMISS_EVENT_CONSECUTIVE = 4;

        public void onDismissed(B transientBottomBar, int event) { }

        public void onShown(B transientBottomBar) { }
    }
}
