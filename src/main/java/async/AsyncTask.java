/*
 * Runs a unit of work and reports how it ended to callbacks, in the manner of a promise. launch
 * stores the arguments, marks the task running through start, and calls execute on the calling
 * thread. execute or the subclass then settles the task with succeedWith, failWith or
 * failWithCause, or cancel ends it. Each notifier sets the state and running flag at once but
 * posts its callback work to the ObjectCache loop; there finishWithState runs the 65 queue, and
 * then the StateListener objects, the queue for the specific state and the on* hooks run.
 * Callbacks added before the end wait in pendingTasks keyed by state code, and ones added after it
 * run at once on the adding thread.
 */
package async;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AsyncTask<T> {
    /**
     * Maps each callback given to addListenerFor to the Runnable that wraps it, so removeListener
     * can later find and drop that Runnable from the state queues.
     */
    final ConcurrentHashMap<PromiseCallback, Runnable> listenerTasks = new ConcurrentHashMap<PromiseCallback, Runnable>();
    /**
     * Observers called directly by the notifiers, kept apart from the per-state Runnable queues;
     * cancel on a task that is not running empties this.
     */
    final ConcurrentLinkedQueue<StateListener> listeners = new ConcurrentLinkedQueue<StateListener>();
    private long startTime = -1;
    private long endTime = -1;
    /**
     * The launch arguments, read live by every PromiseArgs instance; it starts empty, so an
     * accessor used before launch sees size 0.
     */
    private Object[] variables = new Object[]{};
    /**
     * Set only by succeedWith; getResult casts it unchecked to T.
     */
    Object result;
    /**
     * Set by failWith with state 127, while failCause is set by failWithCause with state 111;
     * getError prefers this field when both are non-null.
     */
    Throwable failure;
    Throwable failCause;
    String tag;
    /**
     * Where notification work is posted. launch sets it and finishWithState clears it, so postTask
     * posts nothing and returns false before launch and after the end.
     */
    ObjectCache loop;
    /**
     * Bit 2 makes finishWithState drop listeners and queued tasks; bit 4 makes cancel refuse.
     */
    int flags;
    // State codes: 7 executing, 31 running custom state, 65 finished, 95 cancelled,
    // 111 failed with cause, 127 failed, 255 succeeded.
    int state = -1;
    /**
     * Set in launch to the thread that called it, which is also the thread execute runs on.
     */
    volatile Thread executionThread;
    /**
     * Set only by cancel on a running task; every settling notifier checks it, so a cancelled task
     * cannot later succeed or fail.
     */
    boolean cancelled = false;
    boolean running = false;
    /**
     * While true, start, the notifiers and runQueue do nothing; launch clears it.
     */
    boolean locked = false;

    // Tasks already run since the last state change, so none runs twice.
    final ConcurrentLinkedQueue<Runnable> executedTasks = new ConcurrentLinkedQueue<Runnable>();
    /**
     * Runnables waiting for a state, keyed by state code; the 65 queue holds those that run at any
     * terminal state.
     */
    final ConcurrentHashMap<Integer, ConcurrentLinkedQueue<Runnable>> pendingTasks = new ConcurrentHashMap<Integer, ConcurrentLinkedQueue<Runnable>>();

    /**
     * contains compares with equals, and the anonymous Runnables built here keep identity
     * equality, so only the very same instance counts as a duplicate.
     */
    private boolean hasPendingTask(Runnable task, int state) {
        ConcurrentLinkedQueue<Runnable> pendingStateTasks = pendingTasks.get(state);
        if (pendingStateTasks == null || pendingStateTasks.isEmpty())
            return false;

        return pendingStateTasks.contains(task);
    }

    /**
     * Runs each task that has not run since executedTasks was last cleared, then records it.
     * Example: a task queued under 65 and 255 runs from the 65 queue in finishWithState and is
     * skipped when succeedWith's runnable walks the 255 queue.
     */
    private void runQueue(ConcurrentLinkedQueue<Runnable> queue) {
        if (locked || queue == null || queue.size() <= 0)
            return;

        // Iteration over a ConcurrentLinkedQueue is weakly consistent, so a task added during this
        // pass may or may not be seen.
        for (Runnable task : queue) {
            if (!executedTasks.contains(task)) {
                task.run();
                executedTasks.add(task);
            }
        }
    }

    /**
     * Creates the queue for a state on first use and stores it back under that code; adding the
     * same instance twice to one state is ignored.
     */
    private void addPendingTask(Runnable task, int state) {
        if (hasPendingTask(task, state))
            return;

        ConcurrentLinkedQueue<Runnable> pendingStateTasks = pendingTasks.get(state);
        if (pendingStateTasks == null)
            pendingStateTasks = new ConcurrentLinkedQueue<Runnable>();

        pendingStateTasks.add(task);
        pendingTasks.put(state, pendingStateTasks);
    }

    protected void onResult(Object result) {}

    protected void onFailure(Throwable failure) {}

    protected void onError(Throwable error) {}

    protected void onCancelled() {}

    protected void onCancelling() {}

    protected void onStart() {}

    protected void onClose(){}

    protected void onReset(){}

    protected void onVariables(PromiseArgs variables) {}

    protected void onStateChanged(int newState) {}

    protected void onFinished(int finalState, Object result, Throwable failure) {}

    /**
     * Runs on a background thread. By default the value doInBackground returns becomes the result;
     * a task that settles by itself overrides this and calls succeedWith or failWith.
     */
    protected void execute(PromiseArgs variables) throws Exception {
        // If doInBackground throws, the exception reaches launch, which turns it into
        // failWithCause with state 111.
        succeedWith(doInBackground(variables));
    }

    protected T doInBackground(PromiseArgs variables) throws Exception {
        return null;
    }

    /**
     * Counts from launch to now, not to the end of the task; it gives 0 before launch because
     * startTime starts at -1.
     */
    public final long getElapsedMillis() {
        if (startTime < 0)
            return 0;

        return System.currentTimeMillis() - startTime;
    }

    public T getResult() {
        return (T) result;
    }

    public Throwable getFailure() {
        return failure;
    }

    public Throwable getFailCause(){
        return failCause;
    }

    public Throwable getError(){
        // failure wins over failCause; the result is null when neither is set.
        return getFailure() != null ? getFailure() : getFailCause();
    }

    public int getState() {
        return state;
    }

    /**
     * The thread that ran execute, once the task was launched.
     */
    public Thread getExecutionThread() {
        return executionThread;
    }

    public ObjectCache getLoop() {
        return loop;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDone() {
        // Example: after succeedWith, running is false and state is 255, so this is true; after
        // cancel, cancelled is true, so this is false even though running is false.
        return !running && !cancelled && (state == 255 || failCause != null || failure != null);
    }

    public boolean isSucceeded() {
        // isFailed and hasFailure check failCause and failure, so a success needs both error
        // fields to be null.
        return isDone() && !hasFailure() && !isFailed() && !isCancelled();
    }

    /** = isSettled (the name BillingCheckTask uses). */
    public boolean isCompleted() {
        return isSettled();
    }

    /** = isDone (the name BillingCheckTask uses). */
    public boolean isFinished() {
        return isDone();
    }

    /** Settles the task as succeeded, with no result value. */
    protected final void notifyCompleted() {
        succeedWith(null);
    }

    public boolean isSettled() {
        // State 95 is not listed, so a cancellation with no result or error does not settle the
        // task. A non-null result alone settles it even while the state is not terminal.
        return !running && (result != null || failCause != null
                || failure != null || state == 255 || state == 127 || state == 111);
    }

    public boolean isFailed() {
        return failCause != null;
    }

    public boolean hasFailure() {
        return failure != null;
    }

    public boolean hasFailCause() {
        return failCause != null;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Synchronized like the settling notifiers, so a cancel and a succeedWith on different threads
     * cannot both change the state.
     */
    public final synchronized boolean cancel() {
        // Flag 4: the task cannot be cancelled.
        if ((flags & 4) == 4)
            return false;

        try {
            // A running task gets state 95 through notifyCancelled; onCancelling runs here and
            // onCancelled runs later on the loop.
            if (running) {
                cancelled = true;
                onCancelling();
                notifyCancelled();
            } else
                listeners.clear();
            running = false;
            return true;
        }
        catch (Exception ignore){
        }
        return false;
    }

    public final void close() {
        onClose();
    }

    /**
     * With no loop set, the task is neither run nor kept, so a notification posted then is
     * dropped.
     */
    protected boolean postTask(Runnable task) {
        if (getLoop() == null)
            return false;

        getLoop().post(task);
        return true;
    }

    protected boolean post(Runnable task) {
        return postTask(task);
    }

    protected boolean postDelayedTask(Runnable task, long delayMs) {
        if (getLoop() == null)
            return false;

        getLoop().postDelayed(task, delayMs);
        return true;
    }

    /**
     * Returns the tag held before the call and needs a non-null loop, which is set from launch
     * until finishWithState.
     */
    public String swapTag(String toReplace) throws ObjectCache.CacheException {
        String tag = getTag();
        getLoop().retag(toReplace, this);
        return tag;
    }

    public final String getTag() {
        return tag;
    }

    final void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Replaces the whole array; accessors already handed out see the change because PromiseArgs
     * reads the field on each call.
     */
    public void setVariables(Object ... variables) {
        this.variables = variables;
        onVariables(getVariableAccessor());
    }

    public Object getVariable(int index) {
        return getVariableAccessor().getObject(index);
    }

    public PromiseArgs getVariableAccessor() {
        // Each call builds a new inner instance, which keeps no copy and reads this task's
        // variables.
        return new PromiseArgs();
    }

    //
    //  Tasks.
    //
    public AsyncTask addCancelListener(final PromiseCallback listener) {
        // Passes null, so cancel callbacks receive no value.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                listener.onPromise(null);
            }
        };

        // cancel sets cancelled before the posted notification runs, so a callback added in
        // between runs here at once and is not queued.
        if (isCancelled()) {
            task.run();
            return this;
        }
        addPendingTask(task, 95);
        return this;
    }

    public AsyncTask addErrorListener(PromiseCallback listener) {
        if (listener == null)
            return this;
        
        // The same Runnable goes under both 111 and 127; a task ends in only one of them, so the
        // callback runs once.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Throwable error = getError();
                listener.onPromise(error);
            }
        };
        // The error fields are set before the notification is posted, so a callback added in
        // between runs here at once.
        if (hasFailure() || hasFailCause()) {
            task.run();
            return this;
        }

        addPendingTask(task, 111);
        addPendingTask(task, 127);
        return this;
    }

    public AsyncTask addFailCauseListener(PromiseCallback listener){
        if (listener == null)
            return this;
        
        Runnable task = new Runnable() {
            @Override
            public void run() {
                listener.onPromise(getFailCause());
            }
        };
        if (hasFailCause()) {
            task.run();
            return this;
        }
        addPendingTask(task, 111);
        return this;
    }

    public AsyncTask addFailureListener(PromiseCallback listener) {
        if (listener == null)
            return this;
        
        Runnable task = new Runnable() {
            @Override
            public void run() {
                listener.onPromise(getFailure());
            }
        };
        if (hasFailure()) {
            task.run();
            return this;
        }
        addPendingTask(task, 127);
        return this;
    }

    public AsyncTask addSuccessListener(final PromiseCallback listener) {
        if (listener == null)
            return this;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                listener.onPromise(getResult());
            }
        };
        // isSucceeded needs isDone, which is false while running; a success with a null result
        // still counts.
        if (isSucceeded()) {
            task.run();
            return this;
        }
        addPendingTask(task, 255);
        return this;
    }

    public AsyncTask addCompletionListener(final PromiseCallback listener) {
        if (listener == null)
            return this;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                listener.onPromise(AsyncTask.this);
            }
        };
        // Covers every end: settled by a result or an error, or a finished cancellation, which
        // isSettled leaves out.
        if (isSettled() || (!running && state == 95)) {
            task.run();
            return this;
        }
        // finishWithState runs the 65 queue for every terminal state, including 95.
        addPendingTask(task, 65);
        return this;
    }

    public AsyncTask addListenerFor(final PromiseCallback listener, int ... constraints) {
        if(listener != null) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onPromise(AsyncTask.this);
                }
            };
            // The map lets removeListener find this wrapper later.
            listenerTasks.put(listener, task);
            return addStateTask(task, constraints);
        }
        return this;
    }

    public boolean removeListener(PromiseCallback listener) {
        Runnable task = listenerTasks.remove(listener);
        if (task == null)
            return false;

        return removeTask(task);
    }

    public AsyncTask addStateTask(Runnable task, int ... constraints) {
        if (task == null)
            return this;

        // isDone is false for a cancelled task, so a finished cancellation is checked on its own.
        if (isDone() || (!running && state == 95)) {
            // Example: at state 127, constraints {255, 127} run the task once on the 127 match,
            // while {7} neither runs nor queues it.
            for (int constraint : constraints) {
                // Once done, 65 matches any final state. The task runs at most once.
                if (constraint == 65 || state == constraint) {
                    task.run();
                    break;
                }
            }
            return this;
        }

        // The task is queued under every constraint; runQueue skips a task already run since
        // executedTasks was last cleared, and only finishWithState clears it.
        for (int constraint : constraints)
            addPendingTask(task, constraint);
        return this;
    }

    //
    //  The names callers use for the listeners above.
    //
    public AsyncTask then(PromiseCallback listener) {
        return addSuccessListener(listener);
    }

    public AsyncTask onSuccess(PromiseCallback listener) {
        return addSuccessListener(listener);
    }

    public AsyncTask onError(PromiseCallback listener) {
        return addErrorListener(listener);
    }

    public AsyncTask catchError(PromiseCallback listener) {
        return addErrorListener(listener);
    }

    /**
     * The callback receives the error once the task failed (either failure state).
     */
    public AsyncTask onFailure(PromiseCallback listener) {
        return addErrorListener(listener);
    }

    public AsyncTask onCancel(PromiseCallback listener) {
        return addCancelListener(listener);
    }

    public AsyncTask whenCancelled(PromiseCallback listener) {
        return addCancelListener(listener);
    }

    public AsyncTask catchFailure(PromiseCallback listener) {
        return addFailureListener(listener);
    }

    /**
     * The callback hears of the cancellation (and receives null).
     */
    public AsyncTask onDone(PromiseCallback listener) {
        return addCancelListener(listener);
    }

    public AsyncTask onFinally(PromiseCallback listener) {
        return addCompletionListener(listener);
    }

    /** whenDone under the name PackageImporter calls. */
    public AsyncTask anyway(PromiseCallback listener) {
        return whenDone(listener);
    }

    public AsyncTask whenDone(PromiseCallback listener) {
        return addCompletionListener(listener);
    }

    public AsyncTask addCallback(PromiseCallback listener) {
        return addCompletionListener(listener);
    }

    public AsyncTask addCallback(StateListener listener) {
        addListener(listener);
        return this;
    }

    /** The runnable runs when the task reaches one of the states (QPackageListFragment). */
    public AsyncTask onState(Runnable task, int... states) {
        return addStateTask(task, states);
    }

    /** The callback receives the task when it reaches one of the states (QcmFileManager). */
    public AsyncTask onState(PromiseCallback listener, int... states) {
        return addListenerFor(listener, states);
    }

    public AsyncTask onAbort(PromiseCallback listener) {
        return addCancelListener(listener);
    }

    /** The callback receives the task once it ended, whatever the end (QPackageListFragment). */
    public AsyncTask onFinish(PromiseCallback listener) {
        return addListenerFor(listener, 65);
    }

    public T result() {
        return getResult();
    }

    public boolean isSuccessful() {
        return isSucceeded();
    }

    public boolean isExecuting() {
        return isRunning();
    }

    /**
     * Cancels the task; the listeners hear of it as of cancel().
     */
    public final boolean cancel(Throwable reason) {
        return cancel();
    }

    public void addListener(StateListener l) {
        if (l != null)
            listeners.add(l);
    }

    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Removes the instance from every state queue that holds it and returns true if at least one
     * did.
     */
    public boolean removeTask(Runnable task) {
        boolean removed = false;
        for (Integer key : pendingTasks.keySet()) {
            ConcurrentLinkedQueue<Runnable> tasks = pendingTasks.get(key);
            if (tasks != null && tasks.contains(task)) {
                tasks.remove(task);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Null or empty constraints mean the six listed codes. 31 is not among them, so tasks queued
     * for it stay.
     */
    public final boolean clearTasks(int ... constraints) {
        boolean wasRunning = isRunning();
        if(constraints == null || constraints.length == 0) {
            constraints = new int[]{95, 65, 127, 111, 7, 255};
        }

        // Each cleared state also loses its key, so addPendingTask later builds a new queue. The
        // return value is the running flag from before the call, not whether anything was removed.
        for (Integer c : constraints) {
            if (pendingTasks.containsKey(c)) {
                try {
                    pendingTasks.get(c).clear();
                }
                catch (Exception ignore){
                }
                finally {
                    pendingTasks.remove(c);
                }
            }
        }
        return wasRunning;
    }

    //
    //  Notifiers.
    //
    final void start() {
        // Called synchronously in launch before execute, so state is 7 and running is true by the
        // time execute can settle the task.
        if (locked)
            return;

        state = 7;
        running = true;
        // The start notifications go through the loop, not the calling thread, and are dropped if
        // no loop is set.
        postTask(new Runnable() {
            @Override
            public void run() {
                if (getLoop() != null)
                    getLoop().onTaskStarted(AsyncTask.this);
                for (StateListener listener : listeners)
                    listener.onStart();
                ConcurrentLinkedQueue<Runnable> pendingStateTasks = pendingTasks.get(7);
                runQueue(pendingStateTasks);
                onStateChanged(7);
                onStart();
            }
        });
    }

    /**
     * execute runs synchronously on the calling thread. An exception from start or execute settles
     * the task as failed with cause, state 111.
     */
    final void launch(ObjectCache loop, Object ... params) {
        this.loop = loop;
        locked = false;
        try {
            this.variables = params;
            startTime = System.currentTimeMillis();
            executionThread = Thread.currentThread();
            start();
            execute(getVariableAccessor());

            // If the task is still running after execute returns, it has not settled itself yet;
            // its state moves to 31, and it stays running until a notifier ends it.
            if (running){
                updateState(31, false);
            }
        }
        catch (Exception error) {
            failWithCause(error);
        }
    }

    /**
     * The common end path, run first by each settling runnable, so the 65 queue and onFinished run
     * before the state-specific callbacks.
     */
    final void finishWithState(int state) {
        if (locked)
            return;

        this.state = state;
        running = false;

        if (getLoop() != null)
            getLoop().onTaskFinished(this);

        for (StateListener listener : listeners)
            listener.onStateChanged(state);

        // Cleared so that tasks run for earlier states can run again at the end; the
        // state-specific queue that follows still skips any task run from the 65 queue.
        executedTasks.clear();

        ConcurrentLinkedQueue<Runnable> pendingStateTasks = pendingTasks.get(65);
        runQueue(pendingStateTasks);

        endTime = System.currentTimeMillis();
        onFinished(state, result, failure);

        // Flag 2: drop all listeners and tasks once finished.
        if ((flags & 2) == 2) {
            clearListeners();
            pendingTasks.clear();
            listenerTasks.clear();
        }
        // After this, postTask returns false, so nothing more is posted for this task.
        loop = null;
    }

    /**
     * Sets the state and fields at once under the lock, so a later notifier finds running false
     * and does nothing; the callbacks run afterwards on the loop.
     */
    protected final synchronized void failWith(final Throwable error) {
        if (locked)
            return;

        if (running && !cancelled) {
            state = 127;
            failure = error;
            running = false;

            postTask(new Runnable() {
                @Override
                public void run() {
                    finishWithState(127);
                    for (StateListener listener : listeners)
                        listener.onFailure(error);
                    ConcurrentLinkedQueue<Runnable> tasks = pendingTasks.get(127);
                    runQueue(tasks);
                    onStateChanged(state);
                    onFailure(error);
                }
            });
        }
    }

    /**
     * Example: the default execute calls this with the value from doInBackground. State becomes
     * 255 and running becomes false before launch checks running, so no 31 update follows.
     */
    protected final synchronized void succeedWith(final Object result) {
        if (locked)
            return;

        if (running && !cancelled) {
            state = 255;
            this.result = result;
            running = false;

            postTask(new Runnable() {
                @Override
                public void run() {
                    finishWithState(255);
                    for (StateListener listener : listeners)
                        listener.onSuccess(result);
                    ConcurrentLinkedQueue<Runnable> tasks = pendingTasks.get(255);
                    runQueue(tasks);
                    onStateChanged(state);
                    onResult(result);
                }
            });
        }
    }

    protected final synchronized void failWithCause(final Throwable error) {
        if (locked)
            return;

        if (running && !cancelled) {
            state = 111;
            failCause = error;
            running = false;

            postTask(new Runnable() {
                @Override
                public void run() {
                    finishWithState(111);
                    for (StateListener listener : listeners)
                        listener.onError(error);
                    ConcurrentLinkedQueue<Runnable> tasks = pendingTasks.get(111);
                    runQueue(tasks);
                    onStateChanged(state);
                    onError(error);
                }
            });
        }
    }

    /**
     * Not synchronized itself; cancel calls it while holding the lock.
     */
    protected final void notifyCancelled() {
        if (locked)
            return;

        if (running) {
            state = 95;
            running = false;
            postTask(new Runnable() {
                @Override
                public void run() {
                    finishWithState(95);
                    for (StateListener listener : listeners)
                        listener.onCancelled();
                    ConcurrentLinkedQueue<Runnable> tasks = pendingTasks.get(95);
                    runQueue(tasks);
                    onStateChanged(state);
                    onCancelled();
                }
            });
        }
    }

    /**
     * Moves a running task to another state without ending it. Pending tasks for that code run and
     * onStateChanged fires, but the 65 queue does not run.
     */
    protected final void setIntermediateState(int newState) {
        updateState(newState, false);
    }

    /**
     * With finish true this ends the task with newState through finishWithState, as the other
     * notifiers do, but it sets no result or error.
     */
    protected final synchronized void updateState(final int newState, final boolean finish) {
        if (locked)
            return;

        if (running) {
            state = newState;
            if (finish)
                running = false;
            postTask(new Runnable() {
                @Override
                public void run() {
                    if (getLoop() != null)
                        getLoop().onTaskUpdated(AsyncTask.this);
                    if (finish)
                        finishWithState(newState);
                    ConcurrentLinkedQueue<Runnable> tasks = pendingTasks.get(newState);
                    runQueue(tasks);
                    onStateChanged(newState);
                }
            });
        }
    }

    public final void reset() {
        onReset();
    }

    public int getFlags() {
        return flags;
    }

    public final void setSuccess() {
        succeedWith(null);
    }

    //
    //  The names tasks use for the notifiers above.
    //
    protected final void succeed(Object result) {
        succeedWith(result);
    }

    protected final void complete(Object result) {
        succeedWith(result);
    }

    protected final void notifySuccess(Object result) {
        succeedWith(result);
    }

    protected final void fail(Throwable error) {
        failWith(error);
    }

    protected final void notifyError(Throwable error) {
        failWithCause(error);
    }

    protected final void notifyFailed(Throwable error) {
        failWith(error);
    }

    protected final void notifyFailure(Throwable error) {
        failWith(error);
    }

    /**
     * Goes through cancel, so flag 4 can block it, and the outcome is not reported back.
     */
    protected final void notifyCanceled() {
        cancel();
    }

    protected final void publishResult(Object result) {
        succeedWith(result);
    }

    protected final void notifyCompletion(int newState, boolean finish) {
        updateState(newState, finish);
    }

    public interface PromiseCallback<T> {
        void onPromise(T result);
    }

    /**
     * Reads the enclosing task's variables on each call. Past the end, the typed getters throw
     * ArrayIndexOutOfBoundsException, while getObject returns null.
     */
    public class PromiseArgs {
        public boolean getBoolean(int index) {
            if (variables.length <= index)
                throw new ArrayIndexOutOfBoundsException("executionVariables length=" + variables.length
                        + ", requested index=" + index);

            Object object = variables[index];
            if (object == null)
                return false;

            // Boolean.parseBoolean gives true only for the text true in any letter case, so "yes"
            // or 1 give false.
            return Boolean.parseBoolean(String.valueOf(object));
        }

        public String getString(int index) {
            if (variables.length <= index)
                throw new ArrayIndexOutOfBoundsException("executionVariables length=" + variables.length
                        + ", requested index=" + index);

            Object object = variables[index];
            if (object == null)
                return null;

            return String.valueOf(object);
        }

        public int getInt(int index) {
            if (variables.length <= index)
                throw new ArrayIndexOutOfBoundsException("executionVariables length=" + variables.length
                        + ", requested index=" + index);

            Object object = variables[index];
            if (object == null)
                return 0;

            // The conversion goes through text, so a Long 5 gives 5, while a Double 2.0 or "abc"
            // throws NumberFormatException; null gives 0.
            return Integer.valueOf(String.valueOf(object));
        }

        public long getLong(int index) {
            if (variables.length <= index)
                throw new ArrayIndexOutOfBoundsException("executionVariables length=" + variables.length
                        + ", requested index=" + index);

            Object object = variables[index];
            if (object == null)
                return 0;

            return Long.valueOf(String.valueOf(object));
        }

        public double getDouble(int index) {
            if (variables.length <= index)
                throw new ArrayIndexOutOfBoundsException("executionVariables length=" + variables.length
                        + ", requested index=" + index);

            Object object = variables[index];
            if (object == null)
                return 0;

            // Accepts any number or numeric text; for example, Integer 3 gives 3.0.
            return Double.valueOf(String.valueOf(object));
        }

        public Object get(int index) {
            return getObject(index);
        }

        public Object getArg(int index) {
            return getObject(index);
        }

        public boolean has(int index) {
            return hasValue(index);
        }

        /**
         * Unlike the typed getters, an index past the end returns null; a negative index is caught
         * here, its stack trace is printed, and it also gives null.
         */
        public Object getObject(int index) {
            if (variables.length <= index)
                return null;

            try {
                return variables[index];
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public <T> T getTypedObject(int index, Class<T> clazz) {
            if (variables.length <= index)
                throw new ArrayIndexOutOfBoundsException("executionVariables length=" + variables.length
                        + ", requested index=" + index);

            Object object = variables[index];
            if (object == null)
                return null;

            // With a primitive class such as int.class, isAssignableFrom never matches a boxed
            // value, so that request throws.
            if (clazz.isAssignableFrom(object.getClass()))
                return clazz.cast(object);

            throw new IllegalArgumentException("Item at index=" + index + " has type class="
                    + object.getClass() + ", requested class=" + clazz);
        }

        /**
         * Only null or a type mismatch falls back to def; an index past the end still throws.
         */
        public <T> T getTypedObjectOrDefault(int index, Class<T> clazz, T def) {
            if (variables.length <= index)
                throw new ArrayIndexOutOfBoundsException("executionVariables length=" + variables.length
                        + ", requested index=" + index);

            Object object = variables[index];
            if (object == null)
                return def;

            if (clazz.isAssignableFrom(object.getClass()))
                return clazz.cast(object);

            return def;
        }

        public boolean hasIndex(int index) {
            return variables.length > index;
        }

        public boolean hasValue(int index) {
            return variables.length > index && variables[index] != null;
        }

        public int size() {
            // Guards a null array, which launch stores when it is called with a null params array.
            return variables == null ? 0 : variables.length;
        }

        /** The number of arguments (OpenPackageTask). */
        public int length() {
            return size();
        }
    }
}
