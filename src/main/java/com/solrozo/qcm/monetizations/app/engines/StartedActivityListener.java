/*
 * Lifecycle listener that resolves a deferred promise with the first activity to start, then
 * cancels the handler's pending work and unregisters itself.
 */
package com.solrozo.qcm.monetizations.app.engines;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import app.cache.DeferredPromise;

import app.promise.ActivityLifecycleListener;

class StartedActivityListener implements ActivityLifecycleListener {

    final DeferredPromise promise;
    final Handler handler;
    final Application application;

    StartedActivityListener(DeferredPromise promise, Handler handler, Application app) {
        this.promise = promise;
        this.handler = handler;
        this.application = app;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Skips resolving when the promise was already settled elsewhere; the cleanup below runs
        // either way.
        if (!promise.isSettled())
            promise.resolve(activity);
        handler.removeCallbacksAndMessages(null);
        application.unregisterActivityLifecycleCallbacks(this);
    }

}
