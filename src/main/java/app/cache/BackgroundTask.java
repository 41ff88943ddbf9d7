package app.cache;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.promise.Task;
import app.promise.Task2;
import async.AsyncTask;
import async.CacheFactory;

/**
 * The promise of an AsyncTask: its result, error, cancellation and end reach the hosts on the
 * task's loop (the main looper), or at once when the task already got there (on the main looper
 * still, for a host that joins from a background thread).
 */
public class BackgroundTask<T> implements Task<T> {
    final AsyncTask<T> task;
    /** How many times each host was removed: a registration hears only while that count holds. */
    final Map<TaskHost, Integer> removed = new ConcurrentHashMap<>();

    public BackgroundTask(AsyncTask<T> task) {
        if (task == null)
            throw new IllegalArgumentException("Given task can't be NULL");
        this.task = task;
    }

    /**
     * Runs the task on the default cache with the given variables and returns its promise.
     */
    public static <X> BackgroundTask<X> start(AsyncTask<X> task, Object... params) {
        return new BackgroundTask<>(CacheFactory.getInstance().execute(task, params));
    }

    /** Registers the task in the cache under the tag and runs it (ProjectViewerActivity's save job). */
    public static <X> BackgroundTask<X> start(AsyncTask<X> task, async.ObjectCache cache, Object[] params, String tag) throws async.ObjectCache.CacheException {
        return new BackgroundTask<>(cache.execute(tag, task, params != null ? params : new Object[0]));
    }

    public static <X> BackgroundTask<X> of(AsyncTask<X> task, Object... params) {
        return start(task, params);
    }

    public static <X> BackgroundTask<X> from(AsyncTask<X> task, Object... params) {
        return start(task, params);
    }

    public static <X> BackgroundTask<X> execute(AsyncTask<X> task, Object... params) {
        return start(task, params);
    }

    public static <X> BackgroundTask<X> submit(AsyncTask<X> task, Object... params) {
        return start(task, params);
    }

    public AsyncTask<T> getTask() {
        return task;
    }

    private AsyncTask.PromiseCallback relay(final TaskHost host) {
        final int round = removed.getOrDefault(host, 0);
        return value -> {
            if (Looper.myLooper() != Looper.getMainLooper())
                new Handler(Looper.getMainLooper()).post(() -> tell(host, round, value));
            else
                tell(host, round, value);
        };
    }

    private void tell(TaskHost host, int round, Object value) {
        if (removed.getOrDefault(host, 0) == round)
            host.onPromise(value);
    }

    @Override
    public boolean cancel() {
        return task.cancel();
    }

    @Override
    public boolean isCancellable() {
        return (task.getFlags() & 4) != 4;
    }

    @Override
    public boolean isCancelled() {
        return task.isCancelled();
    }

    @Override
    public boolean isRunning() {
        return task.isRunning();
    }

    @Override
    public boolean isSettled() {
        return task.isSettled();
    }

    @Override
    public boolean removeListener(TaskHost host) {
        if (host == null)
            return false;
        removed.merge(host, 1, Integer::sum);
        return true;
    }

    @Override
    public Task onSuccess(TaskHost host) {
        if (host != null)
            task.addSuccessListener(relay(host));
        return this;
    }

    @Override
    public Task onError(TaskHost host) {
        if (host != null)
            task.addErrorListener(relay(host));
        return this;
    }

    @Override
    public Task2 onCancel(TaskHost host) {
        if (host != null)
            task.addCancelListener(relay(host));
        return this;
    }

    @Override
    public Task onSettled(final TaskHost host) {
        if (host != null) {
            final AsyncTask.PromiseCallback relay = relay(host);
            task.addCompletionListener(t -> relay.onPromise(
                    new TaskResult(task.getResult(), task.getError(), task.getState())));
        }
        return this;
    }
}
