package async;

import java.util.concurrent.Callable;

import app.cache.BackgroundTask;
import app.cache.DeferredPromise;

/**
 * A promise already resolved with the value it is given; execute runs a callable on the default
 * cache's background threads and returns its promise.
 */
public class AsyncPromise<T> extends DeferredPromise {
    public AsyncPromise(T value) {
        resolve(value);
    }

    public static <X> BackgroundTask<X> execute(final Callable<X> callable) {
        return BackgroundTask.start(new AsyncTask<X>() {
            @Override
            protected X doInBackground(PromiseArgs args) throws Exception {
                return callable.call();
            }
        });
    }
}
