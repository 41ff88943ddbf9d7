package com.quasatro.core.engines;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.ResultListener;
import com.quasatro.core.interfaces.RunnableDispatcher;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.CopySheetUtils;
import com.quasatro.core.utils.UriKeyPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import utils.StringUtils;

/**
 * Test cycle
 * prepare => start (..exercise ...) => stop
 */

public class QRunner implements TestManager.TestStateListener {
    /**
     * Event ids passed to EventDispatchCanceledListener to tell which dispatch a state listener
     * stopped by returning true.
     */
    public static final int EVENT_START_PAUSED = 10;
    public static final int EVENT_START_RESUME = 9;
    public static final int EVENT_RUNNER_CANCELED = 8;
    public static final int EVENT_RUNNER_TIME_OUT = 7;
    public static final int EVENT_RUNNER_RESET = 6;
    public static final int EVENT_EXERCISE_SELECTED = 5;
    public static final int EVENT_FINISH_RUNNING = 4;
    public static final int EVENT_RUNNER_TIME_TICK = 3;
    public static final int EVENT_START_RUNNING = 2;
    public static final int EVENT_RUNNER_PREPARED = 1;
    public static final int EVENT_RUNNER_PREPARE = 0;

    public interface StateListener {

        /**
         * Called when runner start loading or unpacking package data
         *
         * @param uri The uri runner is loading data into
         * @return false to dequeue other listener for the event taking place
         */
        boolean onRunnerPrepare(String uri);

        /**
         * Called when runner has finished loading or pre processing package data
         *
         * @param prepareResult The prepare result that contains data to inspect
         *                      You can check if runner has succeeded using {@link PrepareResult#hasError()}.
         *                      <p/>
         *                      You can stop dispatching event for other listeners by returning true
         * @return false to dequeue other listener for the event taking place
         */
        boolean onRunnerPrepared(PrepareResult prepareResult);

        /**
         * Called when an exercise is being run
         *
         * @param qPackage the package being run
         * @param test     the target test
         * @return false to dequeue other listener for the event taking place
         */
        boolean onStartRunning(QPackage qPackage, Test test);

        /**
         * Dispatch ticks constantly
         *
         * @param qPackage the package being run
         * @param test     the target test
         * @return false to dequeue other listener for the event taking place
         */
        boolean onRunnerTimeTick(QPackage qPackage, Test test);

        /**
         * Dispatch when runner run time has reach it's limit
         *
         * @param qPackage the package being run
         * @param test     the target test
         * @return false to dequeue other listener for the event taking place
         */
        boolean onRunningTimeOut(QPackage qPackage, Test test);


        /**
         * Dispatch when a new exercise has been selected for editing or edited
         *
         * @param qPackage     the package being run
         * @param test         the target test
         * @param exercise     the selected exercise
         * @param exerciseIndex the index of the exercise relative to the questionnaire
         * @return false to dequeue other listener for the event taking place
         */
        boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int exerciseIndex);

        /**
         * Dispatch when exercises, timer or automatic save has reach last exercise
         * You can stop dispatching event for other listeners by returning true
         *
         * @param qPackage the package being run
         * @param test     the target test
         * @return false to dequeue other listener for the event taking place
         */
        boolean onFinishRunning(QPackage qPackage, Test test);

        /**
         * Dispatch when reloading run questionnaire
         * You can stop dispatching event for other listeners by returning true
         *
         * @param qPackage the package being run
         * @param test     the target test
         * @return false to dequeue other listener for the event taking place
         */
        boolean onResetRunner(QPackage qPackage, Test test);

        /**
         * Dispatch when a cancel has been triggered
         * You can stop dispatching event for other listeners by returning true
         *
         * @param qPackage the package being run
         * @param test     the target test
         * @return false to dequeue other listener for the event taking place
         */
        boolean onRunCanceled(QPackage qPackage, Test test);

        /**
         * Dispatch when the runner has been paused
         * You can stop dispatching event for other listeners by returning true
         *
         * @param qPackage the package being run
         * @param test     the target test
         * @return false to dequeue other listener for the event taking place
         */
        boolean onRunnerPaused(QPackage qPackage, Test test);

        /**
         * Dispatch when the runner has been resumed
         * You can stop dispatching event for other listeners by returning true
         *
         * @param qPackage the package being run
         * @param test     the target test
         * @return false to dequeue other listener for the event taking place
         */
        boolean onRunnerResume(QPackage qPackage, Test test);

    }

    public static class PrepareResult {
        final QPackage target;
        final Throwable error;

        public PrepareResult(QPackage target, Throwable error) {
            this.target = target;
            this.error = error;
        }

        /**
         * returns true if runner raise an error or has been aborted
         * @return true if  error happened while running a test
         */
        public boolean hasError() {
            return error != null;
        }

        public Throwable getError() {
            return error;
        }

        /**
         * Some Runner can be stopped while processing asynchronously, this method tells you if this happened or not
         * @return true if runner processing has been asked to stop
         */
       public boolean hasBeenAborted(){
            return false;
        }

        /**
         * Unchecked cast. The caller chooses T, and a wrong choice fails with ClassCastException
         * at the caller's assignment.
         */
        public <T extends QPackage> T getTarget() {
            return (T) target;
        }

        /**
         * Always the opposite of hasError().
         */
        public boolean hasSucceed() {
            return error == null;
        }
    }

    public interface QuestionnaireLoader {
        Questionnaire onLoadQuestionnaire(QPackage qPackage);
    }

    /**
     * Uses the questionnaire embedded in the package itself.
     */
    public static final QuestionnaireLoader DEFAULT_QUESTIONNAIRE_LOADER = new QuestionnaireLoader() {
        @Override
        public Questionnaire onLoadQuestionnaire(QPackage qPackage) {
            return qPackage.getQuestionnaire();
        }
    };


    public interface EventDispatchCanceledListener {
        /**
         * @param eventDispatch the event which has been canceled
         *                      Values can be any of this QRunner EVENT_ constants
         *                      <ul>
         *                      <li>{@link #EVENT_EXERCISE_SELECTED}</li>
         *                      <li>{@link #EVENT_FINISH_RUNNING}</li>
         *                      <li>{@link #EVENT_RUNNER_CANCELED}</li>
         *                      <li>{@link #EVENT_RUNNER_PREPARE}</li>
         *                      <li>{@link #EVENT_RUNNER_PREPARED}</li>
         *                      <li>{@link #EVENT_RUNNER_RESET}</li>
         *                      <li>{@link #EVENT_RUNNER_TIME_OUT}</li>
         *                      <li>{@link #EVENT_RUNNER_TIME_TICK}</li>
         *                      <li>{@link #EVENT_START_RUNNING}</li>
         *                      <li>{@link #EVENT_START_RESUME}</li>
         *                      <li>{@link #EVENT_START_PAUSED}</li>
         *                      </ul>
         */
        void onEventDispatchCanceled(int eventDispatch);
    }

    /**
     * Inner, non-static class, so an instance needs an enclosing QRunner. Every callback returns
     * false, so a subclass never stops dispatch unless it overrides a method.
     */
    public abstract class AbstractRunStateListener implements StateListener {
        @Override
        public boolean onRunnerPrepare(String uri) {
            return false;
        }

        @Override
        public boolean onRunnerPrepared(PrepareResult prepareResult) {
            return false;
        }

        @Override
        public boolean onStartRunning(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onRunnerTimeTick(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onRunningTimeOut(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int exerciseIndex) {
            return false;
        }

        @Override
        public boolean onFinishRunning(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onResetRunner(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onRunCanceled(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onRunnerPaused(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onRunnerResume(QPackage qPackage, Test test) {
            return false;
        }
    }

    /**
     * Reads the file at the uri. The key opens encryption protection only when it is non-empty, so
     * a null or empty password skips it.
     */
    public static final Decoder<QcmFile, UriKeyPair> DEFAULT_URI_DECODER = new Decoder<QcmFile, UriKeyPair>() {
        @Override
        public QcmFile decode(UriKeyPair source) {
            QcmFile q = Quasatro.read(source.getUriString());
            if (!StringUtils.isEmpty(source.getKey()))
                q.openEncryptionProtection(source.getKey());
            return q;
        }
    };

    RunnableDispatcher runnableDispatcher;
    final List<StateListener> stateListeners = Collections.synchronizedList(new ArrayList<StateListener>());
    final List<EventDispatchCanceledListener> eventDispatchCanceledListeners = new ArrayList<>();
    TestManager testManager;
    QPackage runningQPackage;
    QuestionnaireLoader questionnaireLoader = DEFAULT_QUESTIONNAIRE_LOADER;
    Decoder<? extends QPackage, UriKeyPair> uriDecoder = DEFAULT_URI_DECODER;

    /**
     * Starts with the Quasatro default dispatcher, which the state events are posted through.
     */
    public QRunner() {
        runnableDispatcher = Quasatro.getDefaultRunnableDispatcher();
    }

    /**
     * Snapshots the listeners under the list's lock so a callback can unregister itself while the
     * array is walked, as the helper listener in prepareAsync does. Returns null, not an empty
     * array, when nothing is registered.
     */
    private EventDispatchCanceledListener[] collectEventDispatchCanceledListener() {
        synchronized (eventDispatchCanceledListeners) {
            return eventDispatchCanceledListeners.size() > 0 ? eventDispatchCanceledListeners.toArray(new EventDispatchCanceledListener[eventDispatchCanceledListeners.size()]) : null;
        }
    }

    /**
     * Same snapshot rule as for the cancel listeners. stateListeners is a
     * Collections.synchronizedList, which locks on itself, so this block shares its monitor with
     * the list's own methods.
     */
    private StateListener[] collectRunStateListener() {
        synchronized (stateListeners) {
            return stateListeners.size() > 0 ? stateListeners.toArray(new StateListener[stateListeners.size()]) : null;
        }
    }

    private void dispatchError(Throwable throwable) {
        dispatchPrepareResult(new PrepareResult(runningQPackage, throwable));
    }

    /**
     * Only the package is reported. The test manager argument is not put in the result.
     */
    private void dispatchPrepared(QPackage qPackage, TestManager testManager) {
        dispatchPrepareResult(new PrepareResult(qPackage, null));
    }

    /**
     * Free any connected resources thus dispatching any reference
     *
     * @param clearListeners true to also unregister all state and event dispatch canceled listeners
     */
    public void release(boolean clearListeners) {
        // cancel() posts its events through the dispatcher before the dispatcher is released and
        // listeners are cleared. If that runnable runs after the clear, no listener receives it.
        cancel();
        if (runnableDispatcher != null)
            runnableDispatcher.release();
        if (clearListeners) {
            synchronized (stateListeners) {
                stateListeners.clear();
            }
            synchronized (eventDispatchCanceledListeners) {
                eventDispatchCanceledListeners.clear();
            }
        }
    }

    public void release() {
        release(false);
    }


    static QRunner instance;

    /**
     * Created lazily on first call, with the default dispatcher.
     */
    public static QRunner getInstance() {
        if (instance == null)
            instance = new QRunner();
        return instance;
    }

    private void notifyEventDispatchCanceled(int eventDispatch) {
        EventDispatchCanceledListener[] array = collectEventDispatchCanceledListener();
        if (array == null) return;
        for (EventDispatchCanceledListener listener : array) {
            listener.onEventDispatchCanceled(eventDispatch);
        }
    }

    /**
     * Cancel a running or stop preparing mActionSet
     *
     * @return if the running mActionSet was successfully canceled
     */
    public synchronized boolean cancel() {
        boolean status = false;
        if (testManager != null && testManager.isTestRunning()) {
            testManager.abortCurrentTest();
            runningQPackage = null;
            status = true;
        } else {
            // The PrepareResult captures runningQPackage here, so clearing the field on the next
            // line does not empty the result that was already posted.
            dispatchPrepareResult(new PrepareResult(runningQPackage, new RuntimeException("Runner has been aborted")));
            runningQPackage = null;
        }

        // Runs on both branches, so after cancel() there is never a test manager and isRunning()
        // is false.
        if (testManager != null) {
            testManager.destroyCurrentTest();
            testManager = null;
        }
        return status;
    }


    protected void dispatchPrepare(final String uri) {
        Runnable dispatch = new Runnable() {
            @Override
            public void run() {
                // Listeners are collected when the runnable runs, not when it is posted. A
                // listener added or removed in between is counted as it stands at run time.
                StateListener[] array = collectRunStateListener();
                if (array == null) return;
                // A listener that returns true stops delivery to the listeners after it, and the
                // cancel listeners then get EVENT_RUNNER_PREPARE. A listener that returns false
                // lets delivery go on. Every state event follows this rule.
                for (StateListener listener : array)
                    if (listener.onRunnerPrepare(uri)) {
                        notifyEventDispatchCanceled(EVENT_RUNNER_PREPARE);
                        return;
                    }
            }
        };
        runnableDispatcher.dispatch(dispatch, 0);
    }

    protected void dispatchPrepareResult(final PrepareResult result) {
        Runnable dispatch = new Runnable() {
            @Override
            public void run() {
                StateListener[] array = collectRunStateListener();
                if (array == null) return;
                for (StateListener listener : array)
                    if (listener.onRunnerPrepared(result)) {
                        notifyEventDispatchCanceled(EVENT_RUNNER_PREPARED);
                        return;
                    }
            }
        };
        runnableDispatcher.dispatch(dispatch, 0);

    }


    /**
     * Keeps returning the last prepared package while no test runs, until cancel() clears it.
     */
    public QPackage getLastRunQPackage() {
        return runningQPackage;
    }

    /**
     * Null whenever no test is running, even if a package is prepared.
     */
    public QPackage getRunningQPackage() {
        return isRunning() ? runningQPackage : null;
    }

    public TestManager getTestManager() {
        return testManager;
    }

    /**
     * runningQPackage is set before the questionnaire is loaded. A loader or restore failure
     * therefore still reports this package in the error result, and isPrepared() turns true even
     * when preparation failed.
     */
    protected final void internalPrepare(QPackage qPackage, Test.ExerciseSubmissionType submissionType, CopySheet copySheetStateToRestore) {
        try {
            runningQPackage = qPackage;
            Questionnaire qcm = questionnaireLoader.onLoadQuestionnaire(runningQPackage);
            // A non-null copy sheet rebuilds a test from saved state and ignores submissionType.
            // The copy sheet must match the loaded questionnaire.
            if (copySheetStateToRestore != null) {
                final Test test = CopySheetUtils.restoreAsTest(copySheetStateToRestore, qcm);
                testManager = new TestManager(test);
            } else
                testManager = new TestManager(qcm, submissionType);

            dispatchPrepared(runningQPackage, testManager);
        } catch (Exception e) {
            e.printStackTrace();
            dispatchError(e);
        }
    }

    public boolean isPaused() {
        return getTestManager() != null && getTestManager().isPaused();
    }

    public boolean isPrepared() {
        return runningQPackage != null;
    }

    public boolean isRunning() {
        return testManager != null && testManager.isTestRunning();
    }

    @Override
    public synchronized void onTestAborted(Test test) {
        StateListener[] array = collectRunStateListener();
        if (array == null || array.length == 0) return;
        for (StateListener listener : array)
            if (listener != null)
                if (listener.onRunCanceled(runningQPackage, testManager.getCurrentTest())) {
                    notifyEventDispatchCanceled(EVENT_RUNNER_CANCELED);
                    return;
                }
    }


    @Override
    public synchronized void onTestExerciseSelected(Test test, Exercise exercise, int exerciseIndex) {
        StateListener[] array = collectRunStateListener();
        if (array == null || array.length == 0) return;
        for (StateListener listener : array)
            if (listener != null)
                if (testManager != null &&
                        listener.onRunningExerciseChanged(runningQPackage, testManager.getCurrentTest(), exercise, exerciseIndex)) {
                    notifyEventDispatchCanceled(EVENT_EXERCISE_SELECTED);
                    return;
                }
    }

    @Override
    public synchronized void onTestFinish(Test t) {
        StateListener[] array = collectRunStateListener();
        if ((array == null || array.length == 0)) return;
        for (StateListener listener : array)
            if (listener != null) {
                if (testManager != null &&
                        listener.onFinishRunning(runningQPackage, testManager.getCurrentTest())) {
                    notifyEventDispatchCanceled(EVENT_FINISH_RUNNING);
                    return;
                }
            }
    }

    @Override
    public void onTestPaused(Test test) {
        StateListener[] array = collectRunStateListener();
        if (array == null || array.length == 0) return;
        for (StateListener listener : array)
            if (listener != null)
                if (testManager != null && listener.onRunnerPaused(runningQPackage, testManager.getCurrentTest())) {
                    notifyEventDispatchCanceled(EVENT_START_PAUSED);
                    return;
                }
    }

    @Override
    public synchronized void onTestReset(Test test) {
        StateListener[] array = collectRunStateListener();
        if (array == null || array.length == 0) return;
        for (StateListener listener : array)
            if (listener != null)
                if (testManager != null && listener.onResetRunner(runningQPackage, testManager.getCurrentTest())) {
                    notifyEventDispatchCanceled(EVENT_RUNNER_RESET);
                    return;
                }
    }

    @Override
    public void onTestResume(Test test) {
        StateListener[] array = collectRunStateListener();
        if (array == null || array.length == 0) return;
        for (StateListener listener : array)
            if (listener != null)
                if (testManager != null && listener.onRunnerResume(runningQPackage, testManager.getCurrentTest())) {
                    notifyEventDispatchCanceled(EVENT_START_RESUME);
                    return;
                }
    }

    @Override
    public synchronized void onTestStart(Test test) {
        StateListener[] array = collectRunStateListener();
        if ((array == null || array.length == 0)) return;
        for (StateListener listener : array)
            if (runningQPackage != null && listener != null) {
                if (testManager != null && listener.onStartRunning(runningQPackage, testManager.getCurrentTest())) {
                    notifyEventDispatchCanceled(EVENT_START_RUNNING);
                    return;
                }
            }
    }

    @Override
    public synchronized void onTestTimeOut(Test test) {
        StateListener[] array = collectRunStateListener();
        if (array == null || array.length == 0) return;
        for (StateListener listener : array)
            if (listener != null)
                if (testManager != null && listener.onRunningTimeOut(runningQPackage, testManager.getCurrentTest())) {
                    notifyEventDispatchCanceled(EVENT_RUNNER_TIME_OUT);
                    return;
                }
    }

    @Override
    public synchronized void onTestTimeTick(Test test) {
        StateListener[] array = collectRunStateListener();
        if ((array == null || array.length == 0)) return;
        for (StateListener listener : array) {
            if (listener == null) continue;
            if (testManager != null)
                if (listener.onRunnerTimeTick(runningQPackage, testManager.getCurrentTest())) {
                    notifyEventDispatchCanceled(EVENT_RUNNER_TIME_TICK);
                    return;
                }
        }


    }

    /**
     * Only a running test can be paused. Otherwise it returns false and nothing changes.
     */
    public boolean pause() {
        if (testManager != null && testManager.isTestRunning()) {
            testManager.pause();
            return true;
        } else
            return false;
    }


    public void restoreInstanceState(Bundle bundle) {
    }


    /**
     * Restores on a new thread, then repeats the resume notification to listeners without calling
     * testManager.resume().
     */
    public Thread restoreInstanceStateAsync(final Bundle bundle) {
        Thread t = new Thread() {
            @Override
            public void run() {
                restoreInstanceState(bundle);
                if (testManager != null)
                    onTestResume(testManager.getCurrentTest());
            }
        };
        t.start();
        return t;
    }

    /**
     * @return true if a running test has been asked to resume, false otherwise
     */
    public boolean resume() {
        if (testManager != null && testManager.isTestRunning()) {
            testManager.resume();
            return true;
        } else
            return false;
    }

    public void saveInstanceState(Bundle bundle) {
    }

    /**
     * Does nothing when no test manager exists.
     */
    public void seekTo(int exerciseIndex) {
        if (testManager != null)
            testManager.selectExercise(exerciseIndex);
    }


    /**
     * Tell runner to process it state changes runnable using your Dispatcher set
     *
     * @param runnableDispatcher a dispatcher to use for state changes processing
     */
    public void setRunnableDispatcher(RunnableDispatcher runnableDispatcher) {
        // Also forwards the dispatcher to the current test manager, when one exists.
        this.runnableDispatcher = runnableDispatcher;
        if (testManager != null)
            testManager.setRunnableDispatcher(runnableDispatcher);
    }

    /**
     * Same as {@link #prepare(QPackage, Test.ExerciseSubmissionType, CopySheet)} without a copy sheet to restore
     *
     * @param submissionType the submission type to use
     */
    public final void prepare(QPackage qPackage, Test.ExerciseSubmissionType submissionType) {
        prepare(qPackage, submissionType, null);
    }

    /**
     * Prepare runner for running test of target QPackage {@link QcmFile}
     *
     * @param qPackage       the package to prepare for running
     * @param submissionType the submission type to use
     * @see #prepareAsync(String)
     */
    public final void prepare(QPackage qPackage, Test.ExerciseSubmissionType submissionType, CopySheet copySheetStateToRestore) {
        // Both events go to the same dispatcher with zero delay, the prepare notice first.
        // internalPrepare itself runs on the calling thread.
        dispatchPrepare(qPackage.getUriString());
        internalPrepare(qPackage, submissionType, copySheetStateToRestore);
    }


    /**
     * Prepare runner for running test at uri
     *
     * @param uri the uri to parse
     * @see #prepare(String, String)
     */
    public final void prepare(String uri) {
        prepare(uri, null);
    }

    /**
     * Prepare runner for running test of target Qcm files at uri
     *
     * @param uri         the uri to parse
     * @param qcmPassword the password to use or null if no password set
     * @see #prepare(String, String, Test.ExerciseSubmissionType)
     */
    public final void prepare(String uri, String qcmPassword) {
        prepare(uri, qcmPassword, null);
    }

    /**
     * Prepare runner for running test of target Qcm files at uri
     *
     * @param uri            the uri to parse
     * @param qcmPassword    the password to use or null if no password set
     * @param submissionType the submission type to use
     * @see #prepareAsync(String, String)
     */
    public final void prepare(String uri, String qcmPassword, Test.ExerciseSubmissionType submissionType) {
        // If decoding fails, the error result carries whatever package was prepared last, not the
        // one at this uri.
        try {
            prepare(uriDecoder.decode(new UriKeyPair(uri, qcmPassword)), submissionType);
        } catch (Exception e) {
            e.printStackTrace();
            dispatchError(e);
        }
    }

    /**
     * Parse uri in background using the current uri decoder then prepare runner with the result
     *
     * @param uri the uri to parse
     * @return the asynchronous task parsing uri
     */
    public Thread prepareAsync(final String uri) {
        return prepareAsync(uri, null, null, null, uriDecoder);
    }

    /**
     * Same as {@link #prepareAsync(String)} with the given submission type
     *
     * @param uri            the uri to parse
     * @param submissionType the submission type to use
     * @return the asynchronous task parsing uri
     */
    public Thread prepareAsync(final String uri, Test.ExerciseSubmissionType submissionType) {
        return prepareAsync(uri, null, submissionType, null, uriDecoder);
    }

    /**
     * Same as {@link #prepareAsync(String, String, Test.ExerciseSubmissionType, CopySheet)} but not restoring state
     *
     * @param qPackage the qpackage to prepare
     * @return the asynchronous task parsing uri
     */
    public Thread prepareAsync(final QPackage qPackage) {
        return prepareAsync(qPackage, null);
    }

    /**
     * Same as {@link #prepareAsync(String, String, Test.ExerciseSubmissionType, CopySheet)} but not restoring state
     *
     * @param qPackage the qpackage to prepare
     * @return the asynchronous task parsing uri
     */
    public Thread prepareAsync(final QPackage qPackage, Test.ExerciseSubmissionType submissionType) {
        return prepareAsync(qPackage.getUriString(), null, submissionType, null, new Decoder<QPackage, UriKeyPair>() {
            @Override
            public QPackage decode(UriKeyPair source) {
                return qPackage;
            }
        });

    }

    /**
     * Same as {@link #prepareAsync(String, String, Test.ExerciseSubmissionType)} but not restoring state
     *
     * @param uri         the uri to parse
     * @param qcmPassword the pasword to use or null if no password is defined
     * @return the asynchronous task parsing uri
     */
    public Thread prepareAsync(final String uri, String qcmPassword) {
        return prepareAsync(uri, qcmPassword, null);
    }

    /**
     * Equivalent to call {@link #prepareAsync(String, String, Test.ExerciseSubmissionType, CopySheet)} with null {@link CopySheet}
     *
     * @param uri            the uri to read
     * @param qcmPassword    the password for opening qcm file
     * @param submissionType the submission type to use for runner preparation
     * @return the asynchronous task reading qcm file
     */
    public Thread prepareAsync(final String uri, String qcmPassword, Test.ExerciseSubmissionType submissionType) {
        return prepareAsync(uri, qcmPassword, submissionType, null);
    }

    /**
     * Equivalent to  {@link #prepareAsync(String, String, Test.ExerciseSubmissionType, CopySheet, Decoder)}
     * with a null decoder, hence the default uri decoder is used
     *
     * @param uri               the uri to read
     * @param qcmPassword       the password for opening qcm file
     * @param submissionType    the submission type
     * @param copySheetToRevive test representing last exercises index and there states, hence you can revive
     *                          previous run test
     */
    public Thread prepareAsync(final String uri, String qcmPassword, Test.ExerciseSubmissionType submissionType, CopySheet copySheetToRevive) {
        return prepareAsync(uri, qcmPassword, submissionType, copySheetToRevive, null);
    }

    public Thread prepareAsync(final String uri, String userPassword, final Test.ExerciseSubmissionType
            exerciseSubmissionType, final CopySheet copySheetStateToRestore, final Decoder<? extends QPackage, UriKeyPair> customQPackageDecoder) {
        return prepareAsync(uri, userPassword, exerciseSubmissionType, copySheetStateToRestore, customQPackageDecoder, null);
    }


    /**
     * Parse uri virtually or not then prepare runner using the result as target test
     * Does everything in background, use listeners to interract with running process.
     * <p/>
     *
     * @param uri                     the uri to parse
     * @param userPassword            The password for opening the test
     * @param exerciseSubmissionType  The submission type to apply to some questions, refer to {@link Test.ExerciseSubmissionType}
     * @param copySheetStateToRestore The copySheet to restore as previous step.
     *                                You have to make sure that the copySheet fit target qcm file
     * @param customQPackageDecoder   the decoder to use whether to decode or not the {@link QPackage} for running.
     *                                By defaults, {@link QRunner} tries to decode uri as simple {@link QcmFile}.
     *                                You can pass a new {@link Decoder} to decode your custom{@link QPackage}
     *                                You can also return and arbitrary {@link QPackage} to run
     * @return the thread used to do the uri decoding process
     */
    public Thread prepareAsync(final String uri, final String userPassword, final Test.ExerciseSubmissionType
            exerciseSubmissionType, final CopySheet copySheetStateToRestore, final Decoder<? extends QPackage, UriKeyPair> customQPackageDecoder,
                               final ResultListener<QPackage> onResultListener) {
        // The interrupt checks let onRunCanceled or onFinishRunning stop the thread between steps.
        // Once decode has returned, it runs to the end, and a decode that is already in progress
        // is not cut short.
        final Thread prepare = new Thread() {
            @Override
            public void run() {
                QPackage qPackage = null;
                try {
                    dispatchPrepare(uri);
                    if (isInterrupted())
                        return;
                    // A null decoder falls back to DEFAULT_URI_DECODER, not to the one set by
                    // useUriDecoder. Only the one- and two-argument String overloads pass
                    // uriDecoder explicitly.
                    qPackage = (customQPackageDecoder != null ? customQPackageDecoder : DEFAULT_URI_DECODER).decode(new UriKeyPair(uri, userPassword));
                    if (isInterrupted())
                        return;
                    // Called on the background thread with the decoded package, before the test
                    // manager is built.
                    if (onResultListener != null)
                        onResultListener.onResult(qPackage);
                    internalPrepare(qPackage, exerciseSubmissionType, copySheetStateToRestore);
                } catch (Exception e) {
                    dispatchError(e);
                }
            }
        };
        // Registered before the thread starts so it cannot miss the prepared event. It removes
        // itself on the first prepared, canceled or finish event, and it never stops dispatch
        // because every method returns false.
        AbstractRunStateListener canceledListener = new AbstractRunStateListener() {
            @Override
            public boolean onRunCanceled(QPackage qPackage, Test test) {
                prepare.interrupt();
                unregisterStateListener(this);
                return false;
            }

            @Override
            public boolean onRunnerPrepared(PrepareResult prepareResult) {
                unregisterStateListener(this);
                return super.onRunnerPrepared(prepareResult);

            }

            @Override
            public boolean onFinishRunning(QPackage qPackage, Test test) {
                prepare.interrupt();
                unregisterStateListener(this);
                return false;
            }
        };
        registerStateListener(canceledListener);
        prepare.start();
        return prepare;
    }

    /**
     * Passes this runner as the test state listener. Returns false when nothing is prepared or a
     * test is already running.
     */
    public boolean start() {
        if (testManager != null && !testManager.isTestRunning()) {
            if (testManager.startTest(this))
                return true;
        }
        return false;
    }


    /**
     * Finishes only a running test, and the finish event then comes back through onTestFinish.
     */
    public boolean stop() {
        if (testManager != null && testManager.isTestRunning()) {
            testManager.finishCurrentTest();
            return true;
        }
        return false;
    }

    public boolean reset() {
        return reset(null);
    }

    /**
     * Acts only on a running test. Any exception from the reset is swallowed and reported as
     * false.
     */
    public boolean reset(Decoder<List<Qcm>, Questionnaire> qcmRestorer) {
        try {
            if (testManager != null && testManager.isTestRunning()) {
                testManager.resetTest(true, qcmRestorer);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Rejects duplicates by equals. An index in 0..size-1 inserts at that position, and any other
     * index appends. For example, with three listeners, index 0 puts the new one first, while 3 or
     * -1 puts it last.
     */
    public boolean registerEventDispatchCanceledListener(int index, EventDispatchCanceledListener listener) {
        synchronized (eventDispatchCanceledListeners) {
            if (eventDispatchCanceledListeners.contains(listener))
                return false;
            if (index >= 0 && index <= eventDispatchCanceledListeners.size() - 1)
                eventDispatchCanceledListeners.add(index, listener);
            else
                eventDispatchCanceledListeners.add(listener);
            return true;
        }
    }

    public boolean registerEventDispatchCanceledListener(EventDispatchCanceledListener listener) {
        return registerEventDispatchCanceledListener(-1, listener);
    }


    /**
     * Observe run state of the current executing mActionSet if any.
     *
     * @param r     the listener to register
     * @param index the position of the listener to notify on the list
     * @return true if the listener has been registered, false if it was already part of the list of if it was null
     * @see #registerStateListener(StateListener)
     */
    public boolean registerStateListener(StateListener r, int index) {
        // Null or already-present listeners are refused. The index rule is the same as for the
        // cancel listeners, and position sets the delivery order that a true return can cut short.
        synchronized (stateListeners) {
            if (r != null && !stateListeners.contains(r)) {
                if (index >= 0 && index <= stateListeners.size() - 1)
                    stateListeners.add(index, r);
                else
                    stateListeners.add(r);
                return true;
            }
            return false;
        }
    }

    public boolean registerStateListener(StateListener r) {
        return registerStateListener(r, -1);
    }

    /**
     * Null restores the default loader, which reads the package's own questionnaire.
     */
    public QRunner useQuestionnaireLoader(QuestionnaireLoader questionnaireLoader) {
        if (questionnaireLoader == null)
            this.questionnaireLoader = DEFAULT_QUESTIONNAIRE_LOADER;
        else
            this.questionnaireLoader = questionnaireLoader;
        return this;
    }

    /**
     * Null falls back to the Quasatro default dispatcher rather than leaving the field null.
     */
    public QRunner useRunnableDispatcher(RunnableDispatcher runnableDispatcher) {
        this.runnableDispatcher = runnableDispatcher == null ? Quasatro.getDefaultRunnableDispatcher() : runnableDispatcher;
        return this;
    }

    /**
     * Null restores DEFAULT_URI_DECODER.
     */
    public QRunner useUriDecoder(Decoder<? extends QPackage, UriKeyPair> uriDecoder) {
        this.uriDecoder = uriDecoder == null ? DEFAULT_URI_DECODER : uriDecoder;
        return this;
    }


    public boolean unregisterEventDispatchCanceledListener(EventDispatchCanceledListener listener) {
        synchronized (eventDispatchCanceledListeners) {
            return eventDispatchCanceledListeners.remove(listener);
        }
    }

    /**
     * Removes only state listeners and returns how many there were. Cancel listeners stay
     * registered.
     */
    public int unregisterListeners() {
        int c = stateListeners.size();
        stateListeners.clear();
        return c;
    }

    public boolean unregisterStateListener(StateListener r) {
        synchronized (stateListeners) {
            // A null listener returns false without touching the list.
            return r != null && stateListeners.remove(r);
        }
    }
}
