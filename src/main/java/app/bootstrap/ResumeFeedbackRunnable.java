package app.bootstrap;

/**
 * Re-enables prompts at the end of OnboardingResultCallback, either directly or after a delayed
 * resume relaunch.
 */
class ResumeFeedbackRunnable implements Runnable {
    final OnboardingResultCallback callback;

    ResumeFeedbackRunnable(OnboardingResultCallback onboardingResultCallback) {
        this.callback = onboardingResultCallback;
    }

    public void run() {
        this.callback.listener.manager.setEnabled(true);
    }
}
