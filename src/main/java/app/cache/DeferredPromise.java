/*
 * A promise that is settled from outside. resolve stores a value, reject stores an error and
 * cancel marks it cancelled, and the first of these wins because each one checks isSettled, which
 * also counts cancellation. Listeners are kept in four lists. When the promise settles, settle
 * listeners run before success or error listeners, each group in registration order. A listener
 * registered after the outcome is called at once if it matches that outcome. The follow methods
 * chain another Task2 into this one.
 */
package app.cache;

import com.quasatro.core.interfaces.Decoder;

import java.util.ArrayList;
import java.util.List;

import app.promise.Task;
import app.promise.Task2;

public class DeferredPromise<T> implements Task {
    List<TaskHost> errorListeners = new ArrayList<>();
    List<TaskHost> successListeners = new ArrayList<>();
    List<TaskHost> cancelListeners = new ArrayList<>();
    List<TaskHost> settleListeners = new ArrayList<>();
    /**
     * Settled state is derived from all four fields together (see isSettled), so a non-null value
     * or error alone counts as settled.
     */
    private Throwable error;
    private Object value;
    private boolean cancelled = false;
    private boolean settled = false;

    private void onCancelSignal(Void signal) {
        this.cancel();
    }

    public void reject(Throwable error) {
        if (this.isSettled())
            return;
        // settled is set before any listener runs, so a listener that calls resolve or reject on
        // this promise again returns early.
        this.settled = true;
        this.error = error;
        for (TaskHost host : settleListeners) {
            // Settle listeners get a TaskResult with no value, the error and the code 111; resolve
            // passes the value and 255 instead.
            host.onPromise(new TaskResult(null, error, 111));
        }
        for (TaskHost host : errorListeners) {
            host.onPromise(error);
        }
    }

    @Override
    public boolean cancel() {
        if (this.isSettled())
            return false;

        // The cancelled flag alone makes isSettled true, so later resolve or reject calls are
        // ignored. A cancel after any outcome, including an earlier cancel, returns false and
        // notifies no one.
        cancelled = true;
        for (TaskHost host : cancelListeners) {
            host.onPromise(null);
        }

        return true;
    }

    public Task followPromise(Task2 promise) {
        if (promise != null) {
            promise
                    .onSuccess(this::resolve)
                    .onError((err) -> reject((Throwable) err))
                    .onCancel((signal) -> onCancelSignal((Void) signal));
        }

        return this;
    }

    public Task follow(Task2 promise) {
        return followPromise(promise);
    }

    public Task followDecoded(Task2 promise, Decoder decoder) {
        if (promise != null) {
            promise
                    .onSuccess(new TaskHost() {
                        @Override
                        public void onPromise(Object o) {
                            try {
                                // A decoder exception rejects this promise instead of escaping
                                // into the source's success dispatch.
                                resolve(decoder.decode(o));
                            } catch (Exception e) {
                                reject(e);
                            }
                        }
                    })
                    .onError(new TaskHost() {
                        @Override
                        public void onPromise(Object o) {
                            fail((Throwable) o);
                        }

                        public void fail(Throwable e) {
                            reject(e);
                        }
                    })
                    .onCancel(new TaskHost() {
                        @Override
                        public void onPromise(Object o) {
                            cancelSignal((Void) o);
                        }

                        void cancelSignal(Void signal) {
                            cancel();
                        }
                    });
        }

        return this;
    }


    public Object resolve(Object value) {
        if (this.isSettled())
            return null;

        this.settled = true;
        this.value = value;

        for (TaskHost host : settleListeners) {
            host.onPromise(new TaskResult(value, null, 255));
        }

        for (TaskHost host : successListeners) {
            host.onPromise(value);
        }

        return value;
    }

    public void resolveNull() {
        this.resolve(null);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean removeListener(TaskHost listener) {
        // The non-short-circuit | makes every list drop the listener; the result is true if any
        // list held it.
        return successListeners.remove(listener) |
                errorListeners.remove(listener) |
                settleListeners.remove(listener) |
                cancelListeners.remove(listener);
    }

    @Override
    public Task onCancel(TaskHost listener) {
        cancelListeners.add(listener);
        // A late listener is called with null at once when the promise was cancelled, because
        // cancel makes isSettled true.
        if (this.isSettled() && cancelled)
            listener.onPromise(null);
        return this;
    }

    @Override
    public Task onSettled(TaskHost listener) {
        settleListeners.add(listener);
        // A late listener gets the stored outcome unless the promise was cancelled: code 111 with
        // an error, 255 otherwise.
        if (this.isSettled() && !cancelled)
            listener.onPromise(new TaskResult(value, error, error != null ? 111 : cancelled ? 95 : 255));
        return this;
    }

    @Override
    public boolean isSettled() {
        return settled || value != null || error != null || cancelled;
    }

    @Override
    public Task onSuccess(TaskHost listener) {
        successListeners.add(listener);
        // A late success listener hears the value only if neither an error nor a cancellation
        // settled the promise. After resolve(null) it is called with null.
        if (this.isSettled() && !cancelled && error == null)
            listener.onPromise(value);

        return this;
    }

    @Override
    public Task onError(TaskHost listener) {
        errorListeners.add(listener);
        if (this.isSettled() && error != null)
            listener.onPromise(error);
        return this;
    }
}
