/*
 * Runnable that ShareThread posts when deleting the file of a failed share also throws a
 * LoadException. If the share has a callback, it passes that exception to onError and then calls
 * onFinished(false).
 */
package app.analytics;

import app.cache.FileLoader;

class ErrorNotifier implements Runnable {
    final ShareThread thread;
    final FileLoader.LoadException exception;

    ErrorNotifier(ShareThread thread, FileLoader.LoadException exception){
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
