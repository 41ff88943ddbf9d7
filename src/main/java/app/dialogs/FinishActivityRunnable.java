/*
 * Finishes the activity held by the given ShowIntentPromiseHandler, which posts this runnable to
 * the main thread with a delay.
 */
package app.dialogs;

class FinishActivityRunnable implements Runnable {
    final ShowIntentPromiseHandler handler;

    FinishActivityRunnable(ShowIntentPromiseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.activity.finish();
    }
}
