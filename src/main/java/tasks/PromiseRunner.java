package tasks;

import androidx.fragment.app.FragmentActivity;

import app.cache.PromiseDialogHelper;
import app.promise.Task2;

/**
 * Shows a progress host while a promise runs, and closes it once the promise ends.
 */
public class PromiseRunner {
    ProgressListener listener;

    public PromiseRunner setListener(ProgressListener listener) {
        this.listener = listener;
        return this;
    }

    public Task2 run(FragmentActivity activity, Task2 promise) {
        return PromiseDialogHelper.fromPromise(activity, promise, listener, null);
    }
}
