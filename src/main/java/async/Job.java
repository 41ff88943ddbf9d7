package async;

/**
 * An AsyncTask that can be asked to go over its work again while it runs (restart), and hears its
 * cancellation with its variables.
 */
public abstract class Job<T> extends AsyncTask<T> {

    /**
     * A running job hears of it through onInterrupted, with the thread that runs it.
     */
    public void restart() {
        if (isRunning())
            onInterrupted(getExecutionThread(), getVariableAccessor());
    }

    protected void onInterrupted(Thread thread, PromiseArgs args) {
    }

    protected void onCancelled(PromiseArgs args) {
    }

    @Override
    protected void onCancelling() {
        onCancelled(getVariableAccessor());
    }

    public Job<T> onComplete(PromiseCallback listener) {
        addCompletionListener(listener);
        return this;
    }
}
