package com.solrozo.qcm.onboardings;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;

/**
 * An onboarding that runs as numbered steps: each start (or restart) begins at step 0, and each move tells the subclass
 * the step left and the step reached (onStepChanged), where the step's work is done.
 */
public abstract class SteppedOnboarding extends BaseOnboarding {
    private int step = -1;

    public int getStep() {
        return step;
    }

    /** Goes to the step and runs it. */
    public void moveToStep(int step) {
        int previous = this.step;
        this.step = step;
        onStepChanged(previous, step);
    }

    /** Goes to the step after the current one. */
    public void moveToNextStep() {
        moveToStep(step + 1);
    }

    abstract void onStepChanged(int oldStep, int step);

    @Override
    protected void onStarted(FragmentActivity activity) {
        super.onStarted(activity);
        moveToStep(0);
    }
}
