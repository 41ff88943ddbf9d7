/*
 * Receives a typed result through a single onComplete call.
 */
package app.promise;

public interface CompletionCallback<T> {
    void onComplete(T result);
}
