package app.cache;

import app.promise.Task2;

/**
 * A promise that follows another one: its value, error or cancellation is passed on.
 */
public class TaskPromise extends DeferredPromise {
    public TaskPromise(Task2 promise) {
        followPromise(promise);
    }
}
