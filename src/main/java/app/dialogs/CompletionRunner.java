package app.dialogs;

import app.cache.ButtonSpec;
import app.promise.CompletionCallback;

/**
 * Hands the result to the callback, if there is one.
 */
class CompletionRunner implements Runnable {
    final CompletionCallback callback;
    final ButtonSpec result;

    CompletionRunner(CompletionCallback callback, ButtonSpec result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        // A null callback is allowed; the result is then dropped and nothing else happens.
        if (this.callback != null) {
            this.callback.onComplete(this.result);
        }
    }
}
