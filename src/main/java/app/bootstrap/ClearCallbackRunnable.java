/*
 * Cancels, when run, the relaunch registered for the stored RelaunchHelper callback.
 * OnboardingFlowCallback passes itself in as both the flow and the callback, so running this
 * undoes the relaunch that the callback scheduled for itself.
 */
package app.bootstrap;

import support.RelaunchHelper;

class ClearCallbackRunnable implements Runnable {
    final RelaunchHelper.Callback callback;
    final OnboardingFlowCallback flow;

    ClearCallbackRunnable(OnboardingFlowCallback onboardingFlowCallback, RelaunchHelper.Callback callback) {
        this.flow = onboardingFlowCallback;
        this.callback = callback;
    }

    public void run() {
        RelaunchHelper.cancelRelaunch(this.callback);
    }
}
