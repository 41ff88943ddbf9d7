package app.cache;

import android.os.Handler;
import android.os.Looper;

import app.promise.Task2;

/**
 * Follows a promise for a limited time: if it has not settled when the time runs out, this promise
 * is cancelled (and so is the followed one).
 */
public class TimeoutPromise extends DeferredPromise {

    public static TimeoutPromise withTimeout(final Task2 promise, TaskHost onSuccess, long timeoutMs) {
        final TimeoutPromise timed = new TimeoutPromise();
        timed.followPromise(promise);
        timed.onSuccess(onSuccess);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!timed.isSettled()) {
                timed.cancel();
                promise.cancel();
            }
        }, timeoutMs);
        return timed;
    }
}
