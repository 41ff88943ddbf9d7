// Stand-in for com.google.android.material.snackbar.Snackbar (Material components, not served here):
// a dark bar with a message and an optional action button, placed at the bottom of the screen content
// (the nearest content frame above the given view); a click on the action runs its listener and
// dismisses the bar.
package com.google.android.material.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bar is built in code with a fixed dark colour and full width rather than inflated from
 * Material's themed layout.
 */
public class Snackbar extends BaseTransientBottomBar<Snackbar> {
    private final TextView messageView;
    private final Button actionView;

    private Snackbar(ViewGroup parent, LinearLayout content, TextView message, Button action) {
        super(parent, content);
        messageView = message;
        actionView = action;
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        if (parent == null) throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF323232);
        int pad = (int) (16 * density);
        bar.setPadding(pad, (int) (6 * density), (int) (8 * density), (int) (6 * density));
        TextView message = new TextView(context);
        message.setTextColor(Color.WHITE);
        message.setMaxLines(2);
        bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button action = new Button(context, null, android.R.attr.borderlessButtonStyle);
        action.setVisibility(View.GONE);
        bar.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Snackbar snackbar = new Snackbar(parent, bar, message, action);
        snackbar.setText(text);
        snackbar.setDuration(duration);
        return snackbar;
    }

    public static Snackbar make(View view, int resId, int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    /** The screen's content frame above the view, else the outermost frame found on the way up. */
    static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        while (view != null) {
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) return (ViewGroup) view;
                fallback = (ViewGroup) view;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return fallback;
    }

    public Snackbar setText(CharSequence message) { messageView.setText(message); return this; }

    public Snackbar setAction(int resId, View.OnClickListener listener) { return setAction(view.getContext().getText(resId), listener); }

    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        if (text == null || text.length() == 0 || listener == null) {
            actionView.setVisibility(View.GONE);
            actionView.setOnClickListener(null);
        } else {
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(text);
            actionView.setOnClickListener(v -> {
                listener.onClick(v);
                dispatchDismiss(BaseCallback.DISMISS_EVENT_ACTION);
            });
        }
        return this;
    }

    public static class Callback extends BaseCallback<Snackbar> {
        public static final int DISMISS_EVENT_SWIPE = 0, DISMISS_EVENT_ACTION = 1, DISMISS_EVENT_TIMEOUT = 2,
                DISMISS_EVENT_MANUAL = 3, DISMISS_EVENT_CONSECUTIVE = 4;

        @Override
        public void onShown(Snackbar sb) { }

        @Override
        public void onDismissed(Snackbar transientBottomBar, int event) { }
    }
}
