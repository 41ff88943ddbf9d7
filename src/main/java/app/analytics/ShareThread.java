/*
 * Shares one package on its own thread, settles the owner's promise, then posts a notifier to the
 * owner's handler. It posts SuccessNotifier on success, FailureNotifier after a failed share, and
 * ErrorNotifier when the cleanup of a failed share also fails.
 */
package app.analytics;

import android.os.Handler;

import app.cache.FileLoader;

class ShareThread extends Thread{

    final ShareTask owner;
    final Handler handler;

    ShareThread(final ShareTask owner, Handler handler){
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void run() {
        Runnable task;
        try {
            ShareHelper.sharePackage(owner.qp, owner.publish);
            owner.promise.resolve(owner.qp);
            task = new SuccessNotifier(this);
        }
        catch (Exception e)
        {
            try {
                // With publish set, the package file is deleted before rejecting. If deletion
                // throws a LoadException, the promise is rejected with that exception instead of
                // the share's.
                if(owner.publish)
                    FileLoader.deleteFile(owner.qp);
                owner.promise.reject(e);
                task =  new FailureNotifier(this, e);
            } catch (FileLoader.LoadException e1) {
                e1.printStackTrace();
                owner.promise.reject(e1);
                task =  new ErrorNotifier(this, e1);
            }

        }

        // The notifier runs on the handler's thread, so the callbacks are never called from this
        // worker thread.
        handler.post(task);
    }
}
