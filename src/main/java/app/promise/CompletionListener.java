/*
 * Adds no members, so it keeps the same single-method contract as CompletionCallback.
 */
package app.promise;

public interface CompletionListener<T> extends CompletionCallback<T> {
}
