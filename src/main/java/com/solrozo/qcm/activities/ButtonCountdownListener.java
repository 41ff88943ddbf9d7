/*
 * Rewrites a button's label on every animation frame as the update-dialog label followed by the
 * remaining count in parentheses, taken from the animator's current integer value.
 */
package com.solrozo.qcm.activities;

import android.animation.ValueAnimator;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import app.resources.ResourceIds;

class ButtonCountdownListener implements ValueAnimator.AnimatorUpdateListener {

    final Button button;
    final FragmentActivity activity;

    ButtonCountdownListener(Button button, FragmentActivity activity) {
        this.button = button;
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The cast expects Integer values, as ValueAnimator.ofInt produces. With values 0 to 5 the
        // suffix runs from (5) at the start down to (0) at the end.
        int countdown = (Integer)(valueAnimator.getAnimatedValue());
        button.setText(activity.getString(ResourceIds.updateDialogButton)+" ("+(5-countdown)+")");
    }
}
