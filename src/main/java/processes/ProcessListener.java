package processes;

import async.AsyncTask;

/**
 * Hears the tasks that an ObjectCache runs: enqueued, started, state changed and finished. Each
 * call names the task and the tag it is cached under (null for an untagged task).
 */
public interface ProcessListener {
    void onProcessEnqueued(AsyncTask<?> process, String tag);

    void onProcessStarted(AsyncTask<?> process, String tag);

    void onProcessStateChanged(AsyncTask<?> process, String tag, int state);

    void onProcessFinished(AsyncTask<?> process, String tag);
}
