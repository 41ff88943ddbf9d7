package jobs;

import async.AsyncTask;

/**
 * An AsyncTask that reads a value in doInBackground, under the name its callers give it.
 */
public abstract class ReadTask<T> extends AsyncTask<T> {
}
