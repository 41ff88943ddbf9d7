package app.bootstrap;

/**
 * Shows the same vote dialog again with the original title, source, counting flag and callback.
 */
class RetryGplayVoteRunnable implements Runnable {
    final GplayVoteCallback owner;

    RetryGplayVoteRunnable(GplayVoteCallback gplayVoteCallback) {
        this.owner = gplayVoteCallback;
    }

    public void run() {
        GplayVoteCallback gplayVoteCallback = this.owner;
        gplayVoteCallback.manager.showGplayVoteDialog(gplayVoteCallback.activity, gplayVoteCallback.title, gplayVoteCallback.source, gplayVoteCallback.countSuggestion, gplayVoteCallback.callback);
    }
}
