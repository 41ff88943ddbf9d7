package app.promise;

/**
 * Result callbacks. onFinished carries one boolean for the cancelled-or-done outcome, separate
 * from onError and onSuccess.
 */
public interface ResultCallback {
    void onError(Throwable error);

    void onSuccess(Object result);

    void onFinished(boolean cancelledOrDone);
}
