package constraints;

import work.WorkLogger;

public abstract class ConstraintTracking {
    private static final String TAG;

    static {
        // The tag is built once, when the class loads, and shared by every caller.
        String tag = WorkLogger.tagWithPrefix("ConstraintTrkngWrkr");
        TAG = tag;
    }

    public static final String getTag() {
        return TAG;
    }

    /**
     * Both checks make the same call on the future. They differ only in the argument passed.
     */
    public static final boolean isSuccessful(androidx.work.impl.utils.futures.c_2 future) {
        return checkSuccess(future);
    }

    public static final boolean isFailed(androidx.work.impl.utils.futures.c_2 future) {
        return checkFailure(future);
    }

    private static final boolean checkSuccess(androidx.work.impl.utils.futures.c_2 future) {
        return future.q(androidx.work.c_2.a_2.a());
    }

    private static final boolean checkFailure(androidx.work.impl.utils.futures.c_2 future) {
        return future.q(androidx.work.c_2.a_2.b());

    }
}
