package com.android.qmaker.core.uis.views;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/** Small visual effects on views. */
public final class ViewEffects {
    private ViewEffects() {
    }

    /** Makes the view blink (fade out and back in) over durationMs, as feedback for a tap. */
    public static void flash(View view, int durationMs) {
        if (view == null) return;
        AlphaAnimation blink = new AlphaAnimation(1f, 0.2f);
        blink.setDuration(Math.max(1, durationMs / 4));
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(3);
        view.startAnimation(blink);
    }
}
