package app.manager;

import async.AsyncTask;
import async.ObjectCache;
import processes.ProcessListener;

/**
 * A named ObjectCache that managers own (or extend) to run and register their background tasks.
 */
public class ManagerBase extends ObjectCache {
    final String name;

    public ManagerBase() {
        this(null);
    }

    public ManagerBase(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ObjectCache objectCache() {
        return this;
    }

    public ObjectCache getCache() {
        return this;
    }

    public ObjectCache getStore() {
        return this;
    }

    public <X extends AsyncTask> X register(String tag, X task, Object... params) throws CacheException {
        return execute(tag, task, params);
    }

    public <X extends AsyncTask> X executeCached(String tag, X task, Object... params) throws CacheException {
        return execute(tag, task, params);
    }

    public void register(ProcessListener listener) {
        addProcessListener(listener);
    }

    public void unregister(ProcessListener listener) {
        removeProcessListener(listener);
    }

    public <X extends AsyncTask> X run(X task, Object... params) {
        return execute(task, params);
    }
}
