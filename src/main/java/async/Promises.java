/*
 * Gives promises already rejected with an error; both methods return ImmediatePromise.failed for
 * it.
 */
package async;

import app.cache.ImmediatePromise;

/**
 * Factories of already settled promises.
 */
public final class Promises {
    private Promises() {
    }

    public static ImmediatePromise rejected(Throwable error) {
        return ImmediatePromise.failed(error);
    }

    public static ImmediatePromise reject(Throwable error) {
        return ImmediatePromise.failed(error);
    }
}
