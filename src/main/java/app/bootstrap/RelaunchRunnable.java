/*
 * Posted one second after OnboardingFlowCallback finds storage not ready. It relaunches the
 * original activity class in resume mode with the stored callback, which is the flow callback
 * itself, so that callback checks storage again on its next onRun.
 */
package app.bootstrap;

import android.app.Activity;

import support.RelaunchHelper;

class RelaunchRunnable implements Runnable {
    final Activity activity;
    final RelaunchHelper.Callback callback;
    final OnboardingFlowCallback flow;

    RelaunchRunnable(OnboardingFlowCallback onboardingFlowCallback, Activity activity, RelaunchHelper.Callback callback) {
        this.flow = onboardingFlowCallback;
        this.activity = activity;
        this.callback = callback;
    }

    public void run() {
        RelaunchHelper.relaunch(this.activity.getApplication(), this.activity.getClass(), this.callback, RelaunchHelper.MODE_RESUME);
    }
}
