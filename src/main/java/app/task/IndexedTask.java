package app.task;

import java.util.concurrent.Callable;

import async.AsyncTask;

/**
 * Runs a callable (argument 0) that belongs at an index (argument 1) of a batch; settles with
 * what the callable returns.
 */
public class IndexedTask extends AsyncTask<Object> {
    int index = -1;

    public int getIndex() {
        return index;
    }

    @Override
    protected Object doInBackground(PromiseArgs args) throws Exception {
        index = args.getInt(1);
        return ((Callable) args.get(0)).call();
    }
}
