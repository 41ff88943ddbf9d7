/*
 * Keeps a dialog button unusable while an animator runs. The button is disabled when the animation
 * starts. Whether the animation ends or is cancelled, the button gets its update-dialog label back
 * and is enabled again. Repeats change nothing.
 */
package com.solrozo.qcm.activities;

import android.animation.Animator;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import app.resources.ResourceIds;

class ButtonAnimatorListener implements Animator.AnimatorListener {

    final Button button;
    final FragmentActivity activity;

    ButtonAnimatorListener(Button button, FragmentActivity activity) {
        this.button = button;
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        button.setEnabled(false);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        button.setText(activity.getString(ResourceIds.updateDialogButton));
        button.setEnabled(true);
    }

    /**
     * Cancel restores the same state as end, so a cancelled countdown does not leave the button
     * disabled or showing a number.
     */
    @Override
    public void onAnimationCancel(Animator animator) {
        button.setText(activity.getString(ResourceIds.updateDialogButton));
        button.setEnabled(true);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
