package async;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import processes.ProcessListener;

/**
 * Runs AsyncTasks on background threads and is their loop: a task's callbacks are posted to the
 * main looper. A task may be registered under a tag while it runs: the tag is taken from its
 * submission until it finishes, and another task cannot take it meanwhile.
 */
public class ObjectCache {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    final Handler handler = new Handler(Looper.getMainLooper());
    final Map<String, AsyncTask> entries = new ConcurrentHashMap<>();
    final ConcurrentLinkedQueue<ProcessListener> processListeners = new ConcurrentLinkedQueue<>();

    /**
     * Thrown when a tag is already taken by a running task.
     */
    public static class CacheException extends Exception {
        public CacheException(String message) {
            super(message);
        }
    }

    /**
     * Runs the task in the background with the given variables and returns it.
     */
    public <X extends AsyncTask> X execute(X task, Object... params) {
        submit(task, params);
        return task;
    }

    /**
     * Registers the task under the tag and runs it. Fails when another task holds the tag.
     */
    public <X extends AsyncTask> X execute(String tag, X task, Object... params) throws CacheException {
        synchronized (entries) {
            checkFree(tag, task);
            entries.put(tag, task);
            task.setTag(tag);
        }
        submit(task, params);
        return task;
    }

    public <X extends AsyncTask> X put(String tag, X task, Object... params) throws CacheException {
        return execute(tag, task, params);
    }

    public <X extends AsyncTask> X executeAndCache(String tag, X task, Object... params) throws CacheException {
        return execute(tag, task, params);
    }

    private void checkFree(String tag, AsyncTask task) throws CacheException {
        AsyncTask current = entries.get(tag);
        if (current != null && current != task)
            throw new CacheException("A running task is already registered under: " + tag);
    }

    private void submit(final AsyncTask task, final Object[] params) {
        final String tag = task.getTag();
        task.loop = this; // the task is in this loop from its submission (swapTag right after execute)
        handler.post(() -> {
            for (ProcessListener l : processListeners)
                l.onProcessEnqueued(task, tag);
        });
        EXECUTOR.execute(() -> task.launch(ObjectCache.this, params));
    }

    @SuppressWarnings("unchecked")
    public <X> X get(String tag) {
        return (X) entries.get(tag);
    }

    /**
     * The task registered under the tag, or null when there is none or it is not of the given
     * type.
     */
    public <X> X get(String tag, Class<X> type) {
        Object value = entries.get(tag);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public <X> X getAs(String tag, Class<X> type) {
        return get(tag, type);
    }

    /**
     * Drops the registration under the tag; the task itself goes on.
     */
    public AsyncTask remove(String tag) {
        return tag != null ? entries.remove(tag) : null;
    }

    /** The tasks registered under a tag, which run now. */
    public java.util.List<AsyncTask> getRunningTasks() {
        return new java.util.ArrayList<>(entries.values());
    }

    public boolean contains(String tag) {
        return tag != null && entries.containsKey(tag);
    }

    public boolean isRunning(String tag) {
        return contains(tag);
    }

    /**
     * Moves the task to a new tag; the new tag must not belong to another task.
     */
    void retag(String tag, AsyncTask task) throws CacheException {
        synchronized (entries) {
            checkFree(tag, task);
            String old = task.getTag();
            if (old != null && entries.get(old) == task)
                entries.remove(old);
            entries.put(tag, task);
            task.setTag(tag);
        }
    }

    public void addProcessListener(ProcessListener listener) {
        if (listener != null && !processListeners.contains(listener))
            processListeners.add(listener);
    }

    public boolean removeProcessListener(ProcessListener listener) {
        return processListeners.remove(listener);
    }

    void post(Runnable task) {
        handler.post(task);
    }

    void postDelayed(Runnable task, long delayMs) {
        handler.postDelayed(task, delayMs);
    }

    void onTaskStarted(AsyncTask task) {
        for (ProcessListener l : processListeners)
            l.onProcessStarted(task, task.getTag());
    }

    void onTaskUpdated(AsyncTask task) {
        for (ProcessListener l : processListeners)
            l.onProcessStateChanged(task, task.getTag(), task.getState());
    }

    void onTaskFinished(AsyncTask task) {
        String tag = task.getTag();
        if (tag != null)
            entries.remove(tag, task);
        for (ProcessListener l : processListeners)
            l.onProcessFinished(task, task.getTag());
    }
}
