package callbacks;

import async.StateListener;

/**
 * A task's state listener, as the task callbacks name it: registered with AsyncTask.addCallback.
 */
public interface TaskCallback extends StateListener {
}
