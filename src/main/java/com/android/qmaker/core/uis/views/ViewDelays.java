package com.android.qmaker.core.uis.views;

import android.view.View;

/** Timed visibility changes of views. */
public final class ViewDelays {
    private ViewDelays() {
    }

    /** Hides the view now and shows it again after delayMs. */
    public static void showAfterDelay(final View view, int delayMs) {
        if (view == null) return;
        view.setVisibility(View.INVISIBLE);
        view.postDelayed(() -> view.setVisibility(View.VISIBLE), delayMs);
    }
}
