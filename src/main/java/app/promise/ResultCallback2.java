package app.promise;

/**
 * Receives one result.
 */
public interface ResultCallback2<T> {
    void onResult(T result);
}
