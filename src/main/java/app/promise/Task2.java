/*
 * Describes a task that can be cancelled and that settles, with hosts registering for success,
 * cancellation, error and settlement. Implementations supply eight abstract methods, and most
 * other methods are defaults that forward to one of them. As a result the alias names, such as
 * then, catchError and always, share the behaviour of onSuccess, onError or onSettled.
 */
package app.promise;

import async.AsyncTask;

public interface Task2<T> {
    boolean cancel();

    boolean isCancelled();

    boolean removeListener(TaskHost host);

    default boolean removeHost(TaskHost host){return removeListener(host);}

    /**
     * Returns false unless an implementation overrides it, whatever cancel does.
     */
    default boolean isCancellable(){return false;}

    /**
     * A cancelled task that has not settled counts as not running, and so does any settled task.
     * Before either happens, the result is true.
     */
    default boolean isRunning(){return !isSettled() && !isCancelled();}

    boolean isSettled();

    default boolean isDone(){return isSettled();}

    Task2 onSuccess(TaskHost host);

    Task2 onCancel(TaskHost host);

    Task2 onError(TaskHost host);

    /**
     * The host receives a TaskResult once the task settles.
     */
    Task2 onSettled(TaskHost host);

    default Task2 onComplete(TaskHost host){return onSettled(host);}

    //
    //  The names callers use for the registrations above.
    //
    default Task2 then(TaskHost host){return onSuccess(host);}

    default Task2 whenSucceeded(TaskHost host){return onSuccess(host);}

    default Task2 catchError(TaskHost host){return onError(host);}

    default Task2 whenDone(TaskHost host){return onSettled(host);}

    default Task2 onFinally(TaskHost host){return onSettled(host);}

    default boolean isCompleted(){return isSettled();}

    default Task2 whenComplete(TaskHost host){return onSettled(host);}

    default Task2 error(TaskHost host){return onError(host);}

    default Task2 whenFailed(TaskHost host){return onError(host);}

    default Task2 onFailure(TaskHost host){return onError(host);}

    default Task2 always(TaskHost host){return onSettled(host);}

    default Task2 addCompleteListener(TaskHost host){return onSettled(host);}

    interface TaskHost<T> extends AsyncTask.PromiseCallback<T> {
    }

    interface Callback<T> extends TaskHost<T> {
    }

    interface PromiseCallback<T> extends TaskHost<T> {
    }

    /**
     * Plain holder for the outcome of a settled task. Its fields are package-private and not
     * final, so code in app.promise can change them after construction. getState and getStatus
     * both read the same field.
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

        public int getStatus() {
            return state;
        }
    }
}
