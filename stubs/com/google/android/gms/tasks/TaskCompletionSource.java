// Stand-in for Google Play services' com.google.android.gms.tasks.TaskCompletionSource (not served
// by any registry here): the producer side of a Task; the first of setResult or setException
// settles it.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<TResult>() {
    };

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        if (!task.settle(result, null, false)) throw new IllegalStateException("Task is already complete");
    }

    public void setException(Exception e) {
        if (!task.settle(null, e, false)) throw new IllegalStateException("Task is already complete");
    }

}
