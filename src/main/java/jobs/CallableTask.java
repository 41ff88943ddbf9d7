package jobs;

import app.async.PromiseTask;

/**
 * An AsyncTask whose doInBackground value becomes its result, under the name its callers give it.
 */
public abstract class CallableTask<T> extends PromiseTask<T> {
}
