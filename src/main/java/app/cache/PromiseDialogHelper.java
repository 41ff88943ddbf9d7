/*
 * Runs a Task2, or an AsyncTask wrapped in BackgroundTask, while showing timed dialogs on the main
 * thread, and returns a promise whose success value is paired with a flag. All public overloads
 * funnel into createWithOptions, which reads each ButtonSpec as (DialogHost, message, delay). It
 * schedules the progress dialog and then the switch to the waiting-message dialog on one Handler,
 * and tears everything down when the promise settles or is cancelled. The flag is the only state
 * shared between the scheduled steps and the returned promise.
 */
package app.cache;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import app.promise.DialogHost;
import app.promise.Task2;
import async.AsyncTask;
import app.utils.FileUtils2;
import com.quasatro.core.utils.Pair;

import java.util.concurrent.Callable;

public abstract class PromiseDialogHelper {

    /**
     * Both notify helpers drop the cancel or settle payload and just run the shared teardown.
     */
    private static void notifyResult(Runnable task, Task2.TaskResult result) {
        runOnResult(task, result);
    }

    private static void notifyVoid(Runnable task, Void v) {
        runOnVoid(task, v);
    }

    /**
     * The single spec fills the progress slot, with no waiting-message dialog and no completion
     * callback.
     */
    public static Task2 fromTask(final FragmentActivity holder, final AsyncTask task, ButtonSpec waitingMessageSpec) {
        return fromTaskFull(holder, task, waitingMessageSpec, null, null);
    }

    /** The same for a promise (the previewer's editor launch). */
    public static Task2 fromTask(final FragmentActivity holder, final Task2 promise, ButtonSpec progressSpec) {
        return fromPromiseFull(holder, promise, progressSpec, null, null);
    }

    public static Task2 fromTaskWithLoading(final FragmentActivity holder, final AsyncTask task, ButtonSpec progressSpec, ButtonSpec waitingMessageSpec) {
        return fromTaskFull(holder, task, progressSpec, waitingMessageSpec, null);
    }

    public static Task2 fromTaskFull(final FragmentActivity holder, final AsyncTask task, ButtonSpec progressSpec, ButtonSpec waitingMessageSpec, Runnable completeRunnable) {
        // BackgroundTask is built inside the callable, so a constructor failure is caught in
        // createWithOptions and becomes a failed promise.
        return create(holder, new Callable() {
            @Override
            public Task2 call() {
                return new BackgroundTask(task);
            }
        }, progressSpec, waitingMessageSpec, completeRunnable);
    }

    public static Task2 fromPromise(final FragmentActivity holder, final Task2 promise, ButtonSpec progressSpec, ButtonSpec waitingMessageSpec) {
        return fromPromiseFull(holder, promise, progressSpec, waitingMessageSpec, null);
    }

    public static Task2 fromPromiseFull(final FragmentActivity holder, final Task2 promise, ButtonSpec progressSpec, ButtonSpec waitingMessageSpec, Runnable completeRunnable) {
        return create(holder, () -> promise, progressSpec, waitingMessageSpec, completeRunnable);
    }

    public static Task2 fromPromiseOptional(final FragmentActivity holder, final Task2 promise, ButtonSpec progressSpec, ButtonSpec waitingMessageSpec, Runnable completeRunnable, boolean showProgress) {
        return createWithOptions(holder, () -> promise, progressSpec, waitingMessageSpec, completeRunnable, showProgress);
    }

    public static Task2 create(final FragmentActivity holder, final Callable<Task2> promiseValueCallable, ButtonSpec progressTaskDialogSpec, ButtonSpec waitingMessageSpec, Runnable completeRunnable) {
        return createWithOptions(holder, promiseValueCallable, progressTaskDialogSpec, waitingMessageSpec, completeRunnable, true);
    }

    public static Task2 createWithOptions(FragmentActivity holder, Callable<Task2> promiseValueCallable, ButtonSpec progressTaskDialogTriplet, ButtonSpec waitingMessageDialogTriplet, Runnable completeRunnable, boolean showProgress) {
        if (promiseValueCallable == null)
            throw new IllegalArgumentException("Unable to retrieve the task promise");

        // A non-null spec must carry a non-null Number in third, or the unboxing throws; a null
        // spec means no dialog and a delay of 0.
        DialogHost progressDialog = progressTaskDialogTriplet != null ? (DialogHost) progressTaskDialogTriplet.first : null;
        String progressMessage = progressTaskDialogTriplet != null ? (String) progressTaskDialogTriplet.second : null;
        long progressDelay = progressTaskDialogTriplet != null ? ((Number) progressTaskDialogTriplet.third).longValue() : 0;

        // A message without a dialog is rejected, but a dialog with a null message is accepted.
        if (progressDialog == null && progressMessage != null)
            throw new IllegalArgumentException("Both value on shortWaitingUIMessageDelayTriplet should be either not null or null");

        DialogHost waitingMessageDialog = waitingMessageDialogTriplet != null ? (DialogHost) waitingMessageDialogTriplet.first : null;
        String waitingMessage = waitingMessageDialogTriplet != null ? (String) waitingMessageDialogTriplet.second : null;
        long waitingMessageDelay = waitingMessageDialogTriplet != null ? ((Number) waitingMessageDialogTriplet.third).longValue() : 0;

        if (waitingMessageDialog == null && waitingMessage != null)
            throw new IllegalArgumentException("Both value on longWaitingUIMessageDelayTriplet should be either not null or null");

        Task2 dataPromise;

        try {
            // An exception from the callable becomes an already failed promise, so the caller
            // still gets a Task2 back.
            dataPromise = promiseValueCallable.call();
        } catch (Exception e) {
            e.printStackTrace();
            dataPromise = ImmediatePromise.failed(e);
        }

        // Read by the returned promise's decoder; only the scheduled switch step sets it to true.
        final NullableParcelable isLoadingFinished = new NullableParcelable(false);


        // An already cancelled promise gets no dialogs, no busy marker and no teardown listeners,
        // but it is still wrapped and returned.
        if (!dataPromise.isCancelled()) {

            if (showProgress)
                FileUtils2.onTaskStarted(holder);

            // Each call gets its own Handler, so the later removeCallbacksAndMessages(null) drops
            // only this call's pending steps.
            Handler handler = new Handler(Looper.getMainLooper());
            // dataPromise is assigned in both try and catch, so a lambda can't capture it; these
            // copies are effectively final.
            long waitingDialogDelay = waitingMessageDelay;
            String waitingMessageCopy = waitingMessage;
            boolean showProgressCopy = showProgress;
            DialogHost progressTryWaitingDialog = waitingMessageDialog;
            Task2 dataPromiseCopy = dataPromise;
            DialogHost progressDialogCopy = progressDialog;

            // Hides the progress dialog and switches to the waiting message dialog
            final Runnable remove = () -> dismissDialogs(isLoadingFinished, progressDialogCopy, progressTryWaitingDialog, dataPromiseCopy, holder, waitingMessageCopy);
            Runnable progressRunnable = () ->
                    showDialog(dataPromiseCopy, progressDialogCopy, holder, progressMessage, waitingDialogDelay, handler, remove);

            // Example with progress delay 500 and waiting delay 2000: the progress dialog appears
            // at 500 ms and the switch runs at 2500 ms. A delay of 0 or less shows the progress
            // dialog before this method returns.
            if (progressDelay > 0) handler.postDelayed(progressRunnable, progressDelay);
            else
                progressRunnable.run();

            Handler finalHandler = handler;
            Runnable finishWaiting = () -> finishWaiting(finalHandler, holder, completeRunnable, progressDialogCopy, progressTryWaitingDialog, showProgressCopy);
            dataPromise.onCancel(v -> notifyVoid(finishWaiting, (Void) v));
            dataPromise.onFinally(result -> notifyResult(finishWaiting, (Task2.TaskResult) result));
        }

        // Pairs each success value with the flag as read at delivery. In the example above,
        // success at 1000 ms gives false and success at 3000 ms gives true. With a waiting delay
        // of 0 or less, the flag stays false.
        return new DecodingPromise(dataPromise, (value) -> {
            boolean isTerminated = (Boolean) isLoadingFinished.getValue();
            return new Pair(value, isTerminated);
        });
    }

    private static void dismissDialogs(NullableParcelable isLoadingFinished, DialogHost progressDialog, DialogHost waitingMessageDialog, Task2 dataPromise, FragmentActivity holder, String waitingMessage) {
        // Set before any dialog change, so the flag records the switch even when no waiting dialog
        // is configured.
        isLoadingFinished.setValue(true);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (waitingMessageDialog != null && !waitingMessageDialog.isShowing() && !dataPromise.isCancelled())
            waitingMessageDialog.showDialog(holder, waitingMessage, dataPromise);
    }

    private static void showDialog(Task2 dataPromiseCopy, DialogHost progressDialog, FragmentActivity holder, String progressMessage, long progressDialogDelay, Handler handler, Runnable remove) {
        // This may run after a delay, so cancellation is checked again here. The switch is
        // scheduled only for a positive waiting delay, counted from when the progress dialog is
        // shown.
        if (!dataPromiseCopy.isCancelled()) {
            if (progressDialog != null)
                progressDialog.showDialog(holder, progressMessage, dataPromiseCopy);

            if (progressDialogDelay > 0)
                handler.postDelayed(remove, progressDialogDelay);
        }
    }

    private static void hideProgress(FragmentActivity holder) {
        if (!holder.isFinishing())
            FileUtils2.onTaskFinished(holder);
    }

    private static void finishWaiting(Handler handler, FragmentActivity holder, Runnable completeRunnable, DialogHost progressDialog, DialogHost waitingMessageDialog, boolean showProgressCopy) {
        // Pending steps are removed first, so the hideProgress posted below is not dropped with
        // them.
        handler.removeCallbacksAndMessages(null);
        // While the activity is finishing, the completion callback is skipped and no dialog is
        // dismissed.
        if (!holder.isFinishing()) {
            if (completeRunnable != null)
                completeRunnable.run();
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (waitingMessageDialog != null && waitingMessageDialog.isShowing())
                waitingMessageDialog.dismiss();
            // The busy marker is cleared one second later, and only if the activity is not
            // finishing by then.
            if (showProgressCopy)
                handler.postDelayed(() -> hideProgress(holder), 1000);
        }
    }

    private static void runOnVoid(Runnable r, Void v) {
        r.run();

    }

    private static void runOnResult(Runnable r, Task2.TaskResult result) {
        r.run();

    }

}
