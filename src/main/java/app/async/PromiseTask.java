package app.async;

import async.AsyncTask;

/**
 * An AsyncTask under the name its callers give it.
 */
public abstract class PromiseTask<T> extends AsyncTask<T> {
}
