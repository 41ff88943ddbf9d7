package app.base;

import app.async.AsyncJob;

/**
 * An AsyncTask under the name its callers give it.
 */
public abstract class BaseTask<T> extends AsyncJob<T> {
}
