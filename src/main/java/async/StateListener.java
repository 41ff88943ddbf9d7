package async;

/**
 * Hears an AsyncTask's state changes; each call is made on the task's loop (the main looper). A
 * listener overrides only the calls it needs.
 */
public interface StateListener {
    default void onStart() {}

    /**
     * The state the task finished in (255 succeeded, 127 failed, 111 failed with cause, 95
     * cancelled).
     */
    default void onStateChanged(int state) {}

    default void onSuccess(Object result) {}

    default void onFailure(Throwable failure) {}

    default void onError(Throwable error) {}

    default void onCancelled() {}
}
