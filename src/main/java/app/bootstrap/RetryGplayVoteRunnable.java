package app.bootstrap;

/**
 * OK action of the offline retry dialog. It reopens the vote dialog with the same title, source,
 * suggestion flag and callback as the first attempt.
 */
class RetryGplayVoteRunnable implements Runnable {
    final GplayVoteCallback owner;

    RetryGplayVoteRunnable(GplayVoteCallback gplayVoteCallback) {
        this.owner = gplayVoteCallback;
    }

    public void run() {
        this.owner.manager.showGplayVoteDialog(this.owner.activity, this.owner.title, this.owner.source, this.owner.countSuggestion, this.owner.callback);
    }
}
