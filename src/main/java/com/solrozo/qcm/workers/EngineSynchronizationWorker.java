/*
 * Runs as a WorkManager job that waits for QcmMaker's ensureEngineReady promise and maps its
 * outcome onto the future WorkManager observes: resolving sets a success result and rejecting sets
 * the error as the future's exception. The promise chain is kept in pendingWork so that onStopped
 * can cancel it when the job is stopped.
 */
package com.solrozo.qcm.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.solrozo.qcm.engines.QcmMaker;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import app.promise.Task2;

public class EngineSynchronizationWorker extends ListenableWorker {
    /**
     * Set by startWork and read by onStopped; it stays null if the worker is stopped before
     * startWork runs.
     */
    private Task2 pendingWork;

    public EngineSynchronizationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * The promise's value is ignored; any resolution reports success.
     */
    private static void completeWork(SettableFuture future, Void result) {
        future.set(ListenableWorker.Result.success());
    }

    @Override
    public void onStopped() {
        // A task that reports itself as not cancellable keeps running after the stop and may still
        // settle the future.
        if (pendingWork != null && pendingWork.isCancellable()) {
            pendingWork.cancel();
        }
    }

    @NonNull
    @Override
    public ListenableFuture startWork() {
        SettableFuture futureResult = SettableFuture.create();
        // The future is returned before the promise settles; WorkManager waits on it, and
        // setException makes the work end in failure.
        pendingWork = QcmMaker.getInstance().ensureEngineReady()
                .then((result)->completeWork(futureResult, (Void) result))
                .catchError((error)->futureResult.setException((Throwable) error));
        return futureResult;
    }
}
