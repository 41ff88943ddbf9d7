package app.cache;

import java.util.concurrent.Callable;

import async.AsyncTask;

/**
 * A promise handed out before its task exists: resolve() asks the source for the task and from
 * then on follows it (its value, error or cancellation). With no task yet it resolves with null.
 */
public class CachedPromise extends DeferredPromise {
    final Callable source;

    public CachedPromise(Callable source) {
        this.source = source;
    }

    public void resolve() {
        try {
            AsyncTask task = (AsyncTask) source.call();
            if (task != null)
                followPromise(new BackgroundTask(task));
            else
                resolveNull();
        } catch (Exception e) {
            reject(e);
        }
    }
}
