package worker;

import async.AsyncTask;

/**
 * An AsyncTask that can be paused and resumed while it executes: pause and resume only flag the
 * state and call onPaused / onResumed, and the task's own loop honours them.
 */
public abstract class WorkerTask<T> extends AsyncTask<T> {
    private volatile boolean paused;

    protected void onPaused() {
    }

    protected void onResumed() {
    }

    public void pause() {
        if (isRunning() && !paused) {
            paused = true;
            onPaused();
        }
    }

    public void resume() {
        if (paused) {
            paused = false;
            onResumed();
        }
    }

    public boolean isPaused() {
        return paused;
    }
}
