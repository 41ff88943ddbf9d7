package app.async;

/**
 * An AsyncTask under the name its callers give it.
 */
public abstract class PromiseTask<T> extends AsyncJob<T> {
}
