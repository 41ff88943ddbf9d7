package tasks;

import async.AsyncTask;

/**
 * An AsyncTask that overrides execute and settles itself (or is cancelled), under the name its callers give it.
 */
public abstract class CancelableTask<T> extends AsyncTask<T> {
}
