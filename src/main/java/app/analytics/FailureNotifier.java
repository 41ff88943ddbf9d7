/*
 * Runnable that ShareThread posts after a share throws. If the share task has a callback, it
 * passes the exception to onError and then calls onFinished(false).
 */
package app.analytics;

class FailureNotifier implements Runnable{

    final ShareThread thread;
    final Exception exception;

    FailureNotifier(ShareThread thread, Exception exception){
        this.thread = thread;
        this.exception = exception;
    }

    @Override
    public void run() {
        if (thread.owner.callback != null) {
            thread.owner.callback.onError(exception);
            thread.owner.callback.onFinished(false);
        }
    }
}
