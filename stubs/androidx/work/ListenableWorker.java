// Stand-in for androidx.work.ListenableWorker (WorkManager, not served here): a unit of background
// work that reports its Result through a ListenableFuture (guava's, served).
package androidx.work;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;

public abstract class ListenableWorker {
    private final Context appContext;
    private final WorkerParameters params;

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        if (appContext == null) throw new IllegalArgumentException("Application Context is null");
        if (workerParams == null) throw new IllegalArgumentException("WorkerParameters is null");
        this.appContext = appContext;
        this.params = workerParams;
    }

    public final Context getApplicationContext() { return appContext; }

    public abstract ListenableFuture<Result> startWork();

    public final void stop() { onStopped(); }

    public void onStopped() { }

    public abstract static class Result {
        Result() { }

        public static Result success() { return new Success(); }

        public static Result failure() { return new Failure(); }

        public static Result retry() { return new Retry(); }

        static final class Success extends Result { }

        static final class Failure extends Result { }

        static final class Retry extends Result { }
    }
}
