/*
 * Posted by ShareThread after a successful share. If a callback was given, it passes the shared
 * package to onSuccess and then calls onFinished(true).
 */
package app.analytics;

class SuccessNotifier implements Runnable {

    final ShareThread thread;

    SuccessNotifier(ShareThread thread){
        this.thread = thread;
    }

    @Override
    public void run() {
        if (thread.owner.callback != null) {
            thread.owner.callback.onSuccess(thread.owner.qp);
            thread.owner.callback.onFinished(true);
        }
    }
}
