/*
 * Reports errors, success values and a finished flag through separate calls.
 */
package app.promise;

public interface ResultCallback<T> {
    void onError(Throwable error);

    void onSuccess(T result);

    void onFinished(boolean cancelledOrDone);
}
