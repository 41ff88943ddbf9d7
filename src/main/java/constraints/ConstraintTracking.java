package constraints;

import work.WorkLogger;

public abstract class ConstraintTracking {
    private static final String TAG;

    static {
        // The tag is built once, when the class loads, and shared by every caller.
        TAG = WorkLogger.tagWithPrefix("ConstraintTrkngWrkr");
    }

    public static final String getTag() {
        return TAG;
    }

    /**
     * Both checks make the same call on the future. They differ only in the argument passed.
     */
    public static final boolean isSuccessful(com.google.common.util.concurrent.SettableFuture future) {
        return checkSuccess(future);
    }

    public static final boolean isFailed(com.google.common.util.concurrent.SettableFuture future) {
        return checkFailure(future);
    }

    private static final boolean checkSuccess(com.google.common.util.concurrent.SettableFuture future) {
        return future.set(androidx.work.ListenableWorker.Result.success());
    }

    private static final boolean checkFailure(com.google.common.util.concurrent.SettableFuture future) {
        return future.set(androidx.work.ListenableWorker.Result.failure());

    }
}
