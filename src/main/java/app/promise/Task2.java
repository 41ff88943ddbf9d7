package app.promise;

import app.task.AsyncTask;

/**
 * Handle on a background task. The on* registration methods return a Task2, so calls can be
 * chained.
 */
public interface Task2 {
    boolean cancel();

    boolean removeHost(TaskHost host);

    /**
     * Tasks are non-cancellable unless an implementation overrides this.
     */
    default boolean isCancellable(){return false;}

    boolean isRunning();

    boolean isDone();

    Task2 onSuccess(TaskHost host);

    Task2 onCancel(TaskHost host);

    Task2 onError(TaskHost host);

    Task2 onComplete(TaskHost host);

    /**
     * Hosts are promise callbacks from AsyncTask and add nothing further.
     */
    interface TaskHost extends AsyncTask.PromiseCallback {
    }

    /**
     * Snapshot of a finished task: a value, an error and an int state. Fields are package-private
     * and not final, so code in this package can change them after construction.
     */
    class TaskResult
    {
        Object value;
        Throwable error;
        int state;

        public TaskResult(Object value, Throwable error, int state)
        {
            this.value = value;
            this.error = error;
            this.state = state;
        }

        public Throwable getError() {
            return error;
        }

        public Object getValue() {
            return value;
        }

        public int getState() {
            return state;
        }
    }
}
