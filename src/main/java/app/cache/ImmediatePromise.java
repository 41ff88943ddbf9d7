/*
 * A Task whose outcome is fixed when it is made. resolved holds a value, failed and its aliases
 * hold an error, and pending or empty hold neither. No listener is stored: each on-method calls
 * the listener at once when the state matches and otherwise drops it, so removeListener has
 * nothing to remove.
 */
package app.cache;

import app.promise.Task;

public class ImmediatePromise implements Task {
    boolean cancelled = false;
    Throwable error = null;
    Object value = null;

    private ImmediatePromise() {
    }

    public ImmediatePromise(Throwable error) {
        this.error = error;
    }

    public static ImmediatePromise pending() {
        return new ImmediatePromise();
    }

    public static ImmediatePromise failed(Throwable error) {
        ImmediatePromise promise = new ImmediatePromise();
        promise.error = error;
        return promise;
    }

    public static ImmediatePromise rejected(Throwable error) {
        return failed(error);
    }

    public static ImmediatePromise reject(Throwable error) {
        return failed(error);
    }

    public static ImmediatePromise empty() {
        return pending();
    }

    public static ImmediatePromise resolved(Object value) {
        ImmediatePromise promise = new ImmediatePromise();
        promise.value = value;
        return promise;
    }

    @Override
    public boolean cancel() {
        if (!isSettled()) {
            // Only a promise with neither value nor error can be cancelled; after that, the
            // success, error and settled listeners are no longer called.
            return cancelled = true;
        }
        return false;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean removeListener(TaskHost listener) {
        return false;
    }

    @Override
    public Task onCancel(TaskHost listener) {
        if (listener != null && cancelled) {
            listener.onPromise(null);
        }
        return this;
    }

    @Override
    public Task onSettled(TaskHost listener) {
        if (!cancelled && listener != null) {
            // Even a pending promise reports here, with a null value and code 255; an error gives
            // 127.
            listener.onPromise(new TaskResult(value, error, error != null ? 127 : 255));
        }
        return this;
    }

    @Override
    public boolean isSettled() {
        return error != null || value != null;
    }

    @Override
    public Task onSuccess(TaskHost listener) {
        // A pending promise also counts as a success here and passes null to the listener.
        if (!cancelled && (value != null || error == null) && listener != null) {
            listener.onPromise(value);
        }
        return this;
    }

    @Override
    public Task onError(TaskHost listener) {
        if (!cancelled && error != null && listener != null) {
            listener.onPromise(error);
        }
        return this;
    }
}
