package tasks;

import async.AsyncTask;

/**
 * An AsyncTask whose doInBackground value becomes its result, under the name its callers give it.
 */
public abstract class SimpleTask<T> extends AsyncTask<T> {
}
