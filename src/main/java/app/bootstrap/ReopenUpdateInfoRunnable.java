package app.bootstrap;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

/**
 * Runs 800 ms after storage became ready with a previous version below 141. It reopens the update
 * info dialog on the resumed activity, which must be a FragmentActivity for the cast to succeed,
 * then re-enables prompts.
 */
class ReopenUpdateInfoRunnable implements Runnable {
    final Activity activity;
    final OnboardingFlowCallback flow;

    ReopenUpdateInfoRunnable(OnboardingFlowCallback onboardingFlowCallback, Activity activity) {
        this.flow = onboardingFlowCallback;
        this.activity = activity;
    }

    public void run() {
        this.flow.listener.owner.showUpdateInfoDialog((FragmentActivity) this.activity);
        this.flow.listener.manager.setEnabled(true);
    }
}
