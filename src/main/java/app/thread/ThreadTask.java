package app.thread;

import app.async.PromiseTask;

/**
 * A PromiseTask that may run its work on a thread of its own, made by createThread; cancelling the
 * task interrupts that thread. Without one, the work runs as any AsyncTask's.
 */
public abstract class ThreadTask<T> extends PromiseTask<T> {
    private volatile Thread thread;

    protected Thread createThread(PromiseArgs args) {
        return null;
    }

    @Override
    protected void execute(PromiseArgs args) throws Exception {
        Thread created = createThread(args);
        if (created == null) {
            super.execute(args);
            return;
        }
        thread = created;
        created.start();
    }

    @Override
    protected void onCancelling() {
        Thread current = thread;
        if (current != null)
            current.interrupt();
    }

    public boolean isInterrupted() {
        Thread current = thread;
        return current != null && current.isInterrupted();
    }
}
