/*
 * Swaps the duration row's label once, partway through the fade animation that DurationCallback
 * starts. It picks the per-question or the total label from the flag it was built with.
 */
package com.solrozo.qcm.activities;

import android.animation.ValueAnimator;

import app.resources.ResourceIds;

class DurationAnimationListener implements ValueAnimator.AnimatorUpdateListener {

    final DurationCallback parent;

    final boolean perQuestion;

    boolean hintShown;

    DurationAnimationListener(DurationCallback parent, boolean perQuestion) {

        this.parent = parent;
        this.perQuestion = perQuestion;
        hintShown = false;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {

        // The 500 ms point is a quarter of the 2000 ms animation. hintShown stops the text from
        // being set again on each later frame.
        if (animation.getCurrentPlayTime() >= 500 && !hintShown) {
            parent.parent.holder.labelView.setText(perQuestion ? ResourceIds.duration_per_question_label : ResourceIds.duration_total_label);
            hintShown = true;
        }
    }
}
