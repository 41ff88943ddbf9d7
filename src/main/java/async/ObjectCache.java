package async;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import processes.ProcessListener;

/**
 * Runs AsyncTasks on background threads and is their loop: a task's callbacks are posted to the
 * main looper. A task may be cached under a tag; the tag stays taken while its task is active
 * (submitted and not yet finished), and a finished task stays readable under its tag until another
 * task takes the tag.
 */
public class ObjectCache {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    final Handler handler = new Handler(Looper.getMainLooper());
    final Map<String, AsyncTask> entries = new ConcurrentHashMap<>();
    final Set<AsyncTask> active = Collections.newSetFromMap(new ConcurrentHashMap<>());
    final ConcurrentLinkedQueue<ProcessListener> processListeners = new ConcurrentLinkedQueue<>();

    /**
     * Thrown when a tag is already taken by an active task.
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
     * Caches the task under the tag and runs it. Fails when the tag belongs to an active task.
     */
    public <X extends AsyncTask> X execute(String tag, X task, Object... params) throws CacheException {
        synchronized (entries) {
            checkFree(tag, task);
            AsyncTask previous = entries.put(tag, task);
            if (previous != null && previous != task)
                previous.setTag(null);
            task.setTag(tag);
        }
        submit(task, params);
        return task;
    }

    public <X extends AsyncTask> X executeAndCache(String tag, X task, Object... params) throws CacheException {
        return execute(tag, task, params);
    }

    private void checkFree(String tag, AsyncTask task) throws CacheException {
        AsyncTask current = entries.get(tag);
        if (current != null && current != task && active.contains(current))
            throw new CacheException("A running task is already cached under: " + tag);
    }

    private void submit(final AsyncTask task, final Object[] params) {
        active.add(task);
        final String tag = task.getTag();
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
     * The task cached under the tag, or null when there is none or it is not of the given type.
     */
    public <X> X get(String tag, Class<X> type) {
        Object value = entries.get(tag);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public <X> X getAs(String tag, Class<X> type) {
        return get(tag, type);
    }

    public boolean contains(String tag) {
        return tag != null && entries.containsKey(tag);
    }

    public boolean isRunning(String tag) {
        AsyncTask task = tag != null ? entries.get(tag) : null;
        return task != null && active.contains(task);
    }

    /**
     * Moves the task to a new tag; the new tag must not belong to another active task.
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
        active.remove(task);
        for (ProcessListener l : processListeners)
            l.onProcessFinished(task, task.getTag());
    }
}
