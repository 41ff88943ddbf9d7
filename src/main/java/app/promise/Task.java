package app.promise;

import promise.Promise;

/**
 * The promise type under the name that the deferred and immediate promises implement: the same
 * contract as Task2 (and Promise).
 */
public interface Task<T> extends Promise<T> {
    @Override
    default Task whenDone(TaskHost host) {
        onSettled(host);
        return this;
    }
}
