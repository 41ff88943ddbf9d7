package app.promise;

/**
 * The promise type under the name that the deferred and immediate promises implement: the same
 * contract as Task2.
 */
public interface Task<T> extends Task2<T> {
}
