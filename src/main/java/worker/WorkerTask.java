package worker;

import async.AsyncTask;

/**
 * An AsyncTask under the name its callers give it: it overrides doInBackground, or execute and settles itself.
 */
public abstract class WorkerTask<T> extends AsyncTask<T> {
}
