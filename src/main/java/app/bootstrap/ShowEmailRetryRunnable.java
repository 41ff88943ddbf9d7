package app.bootstrap;

/**
 * Shows the written-feedback prompt one second after a usefulness answer other than -1. Any
 * exception while showing it is printed and then ignored.
 */
class ShowEmailRetryRunnable implements Runnable {
    final UsefulnessCallback owner;

    ShowEmailRetryRunnable(UsefulnessCallback usefulnessCallback) {
        this.owner = usefulnessCallback;
    }

    public void run() {
        try {
            this.owner.manager.showFeedbackPrompt(this.owner.activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
