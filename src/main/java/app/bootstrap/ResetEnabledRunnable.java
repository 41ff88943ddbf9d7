package app.bootstrap;

/**
 * Re-enables prompts 800 ms after OnboardingFlowCallback stored the pressed button and turned
 * prompts off.
 */
class ResetEnabledRunnable implements Runnable {
    final OnboardingFlowCallback flow;

    ResetEnabledRunnable(OnboardingFlowCallback onboardingFlowCallback) {
        this.flow = onboardingFlowCallback;
    }

    public void run() {
        this.flow.listener.manager.setEnabled(true);
    }
}
