/*
 * Settles a deferred promise early when an activity is already active: then() hands the current
 * activity straight to the listener, cancels the handler's pending work and marks the waiter
 * handled so isSettled() reports true. With no listener or no active activity, it falls back to
 * the normal deferred behaviour.
 */
package com.solrozo.qcm.monetizations.app.engines;

import android.app.Activity;
import android.os.Handler;

import app.cache.DeferredPromise;
import app.promise.Task2;

import com.solrozo.qcm.engines.QcmMaker;

class ActivityWaiter extends DeferredPromise {

    final Handler handler;
    boolean handled = false;

    ActivityWaiter(Handler handler) {
        this.handler = handler;
    }

    @Override
    public promise.Promise then(Task2.TaskHost listener) {
        Activity activity = QcmMaker.getInstance().getActiveActivity();
        if (listener != null && activity != null) {
            handled = true;
            handler.removeCallbacksAndMessages(null);
            listener.onPromise(new Task2.TaskResult(activity, null, 7));
            return this;
        } else
            return super.then(listener);
    }

    @Override
    public boolean isSettled() {
        return handled || super.isSettled();
    }
}
