package promise;

import app.promise.Task2;

/**
 * The promise contract (Task2) under the name the monetization code gives it, with the callback
 * names it uses. Settled results are Task2.TaskResult (Promise.TaskResult).
 */
public interface Promise<T> extends Task2<T> {
    // Redeclared with this type, so that registration calls chain as a Promise.
    @Override
    Promise<T> onSuccess(TaskHost host);

    @Override
    Promise<T> onError(TaskHost host);

    @Override
    Promise<T> onSettled(TaskHost host);

    @Override
    default Promise<T> onComplete(TaskHost host) {
        onSettled(host);
        return this;
    }

    @Override
    default Promise<T> then(TaskHost host) {
        onSuccess(host);
        return this;
    }

    @Override
    default Promise<T> error(TaskHost host) {
        onError(host);
        return this;
    }

    @Override
    default Promise<T> whenComplete(TaskHost host) {
        onSettled(host);
        return this;
    }

    interface Listener<T> extends TaskHost<T> {
    }
}
