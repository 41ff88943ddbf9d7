/*
 * Builds a log tag once through WorkLogger when the class loads. It also completes a Guava
 * SettableFuture with a WorkManager success or failure Result. The boolean comes from
 * SettableFuture.set, which is false when the future was already done or cancelled.
 */
package constraints;

import work.WorkLogger;

public abstract class ConstraintTracking {
    private static final String TAG;

    static {
        TAG = WorkLogger.tagWithPrefix("ConstraintTrkngWrkr");
    }

    public static final String getTag() {
        return TAG;
    }

    /**
     * Both make the same call on the future. They differ only in the argument passed.
     */
    public static final boolean setSucceeded(com.google.common.util.concurrent.SettableFuture future) {
        return setSuccess(future);
    }

    public static final boolean setFailed(com.google.common.util.concurrent.SettableFuture future) {
        return setFailure(future);
    }

    private static final boolean setSuccess(com.google.common.util.concurrent.SettableFuture future) {
        return future.set(androidx.work.ListenableWorker.Result.success());
    }

    private static final boolean setFailure(com.google.common.util.concurrent.SettableFuture future) {
        return future.set(androidx.work.ListenableWorker.Result.failure());

    }
}
