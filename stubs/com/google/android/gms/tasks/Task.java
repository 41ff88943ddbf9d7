// Stand-in for Google Play services' com.google.android.gms.tasks.Task (not served by any registry
// here). A small working replacement: the task settles once (result, exception or cancel) and then
// calls its listeners on the main thread, like the library's default executor; listeners added
// after it settled are called too. A listener bound to an activity is skipped once that activity
// is destroyed.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class Task<TResult> {
    private final Object lock = new Object();
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;

    private boolean isSuccessful() {
        synchronized (lock) {
            return complete && !canceled && exception == null;
        }
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(null, listener);
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return whenComplete(activity, () -> {
            if (isSuccessful()) listener.onSuccess(result);
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return whenComplete(null, () -> {
            if (!canceled && exception != null) listener.onFailure(exception);
        });
    }

    public Task<TResult> addOnCanceledListener(OnCanceledListener listener) {
        return whenComplete(null, () -> {
            if (canceled) listener.onCanceled();
        });
    }

    private Task<TResult> whenComplete(Activity activity, Runnable call) {
        Runnable guarded = () -> {
            if (activity == null || !activity.isDestroyed()) call.run();
        };
        synchronized (lock) {
            if (!complete) {
                pending.add(guarded);
                return this;
            }
        }
        post(guarded);
        return this;
    }

    boolean settle(TResult result, Exception exception, boolean canceled) {
        List<Runnable> calls;
        synchronized (lock) {
            if (complete) return false;
            this.complete = true;
            this.result = result;
            this.exception = exception;
            this.canceled = canceled;
            calls = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable call : calls) post(call);
        return true;
    }

    private static void post(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
