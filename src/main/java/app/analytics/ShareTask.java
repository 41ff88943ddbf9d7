/*
 * Holds one share's package, publish flag, promise and callback for ShareThread to read. run
 * creates a Handler with the no-argument constructor, which binds to the calling thread's Looper,
 * so it must run on a Looper thread; the outcome notifier is posted back to that thread.
 */
package app.analytics;

import android.os.Handler;

import app.cache.DeferredPromise;
import app.promise.ResultCallback;

import com.quasatro.core.io.QPackage;

class ShareTask implements Runnable {

    final QPackage qp;
    final boolean publish;
    final DeferredPromise promise;
    final ResultCallback callback;

    ShareTask(QPackage qp, boolean publish, DeferredPromise promise, ResultCallback callback){
        this.qp = qp;
        this.publish = publish;
        this.promise = promise;
        this.callback = callback;
    }

    @Override
    public void run() {
        final Handler handler = new Handler();
        new ShareThread(this, handler).start();
    }
}
