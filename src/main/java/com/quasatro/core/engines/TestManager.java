package com.quasatro.core.engines;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.RunnableDispatcher;

import java.util.List;

/**
 * Drives one test: start, pause, resume, exercise selection, finish, abort and reset, each told
 * to the state listener. While the test runs, a tick is posted every second on the runnable
 * dispatcher: it counts the time left down and, when none is left, times the test out and
 * finishes it.
 */
public class TestManager {
    static final int TICK_INTERVAL = 1000;

    public interface TestStateListener {
        void onTestStart(Test test);

        void onTestPaused(Test test);

        void onTestResume(Test test);

        void onTestReset(Test test);

        void onTestAborted(Test test);

        void onTestFinish(Test test);

        void onTestTimeOut(Test test);

        void onTestTimeTick(Test test);

        void onTestExerciseSelected(Test test, Exercise exercise, int exerciseIndex);
    }

    final Questionnaire questionnaire;
    final Test.ExerciseSubmissionType submissionType;
    Test test;
    TestStateListener listener;
    RunnableDispatcher runnableDispatcher = Quasatro.getDefaultRunnableDispatcher();
    boolean started;
    boolean aborted;
    boolean timedOut;
    int currentExerciseIndex = -1;
    int tickGeneration;

    public TestManager(Test test) {
        this.test = test;
        this.questionnaire = test.getQuestionnaire();
        this.submissionType = test.getSubmissionType();
    }

    public TestManager(Questionnaire questionnaire, Test.ExerciseSubmissionType submissionType) {
        this(new Test(questionnaire, submissionType));
    }

    public void setRunnableDispatcher(RunnableDispatcher runnableDispatcher) {
        this.runnableDispatcher = runnableDispatcher;
    }

    public Test getCurrentTest() {
        return test;
    }

    /**
     * Starts the test (a test restored paused stays paused).
     *
     * @return false when the test is already running, over, or has no exercise
     */
    public boolean startTest(TestStateListener listener) {
        if (test == null || !test.isValid() || test.state == Test.STATE_RUNNING
                || (started && test.state == Test.STATE_PAUSED) || test.state > Test.STATE_PAUSED)
            return false;
        this.listener = listener;
        started = true;
        aborted = false;
        timedOut = false;
        if (test.state != Test.STATE_PAUSED)
            test.state = Test.STATE_RUNNING;
        if (listener != null)
            listener.onTestStart(test);
        scheduleTick();
        return true;
    }

    public boolean isTestRunning() {
        return test != null && (test.state == Test.STATE_RUNNING || test.state == Test.STATE_PAUSED);
    }

    public boolean wasTestStarted() {
        return started;
    }

    public boolean isPaused() {
        return test != null && test.state == Test.STATE_PAUSED;
    }

    public boolean isTestAborted() {
        return aborted;
    }

    public boolean isTestTimeOut() {
        return timedOut;
    }

    public long getTestTimeLeft() {
        return test.getTimeLeft();
    }

    public CopySheet getTestCopySheet() {
        return test.getCopySheet();
    }

    public void pause() {
        if (test == null || test.state != Test.STATE_RUNNING)
            return;
        test.state = Test.STATE_PAUSED;
        tickGeneration++;
        if (listener != null)
            listener.onTestPaused(test);
    }

    public void resume() {
        if (test == null || test.state != Test.STATE_PAUSED)
            return;
        test.state = Test.STATE_RUNNING;
        if (listener != null)
            listener.onTestResume(test);
        scheduleTick();
    }

    /**
     * Makes the exercise at index the current one. With sequential submission the exercise left
     * is treated: its answers count and can no longer change the score.
     */
    public void selectExercise(int index) {
        if (test == null || index < 0 || index >= test.getExerciseCount())
            return;
        if (test.getSubmissionType() == Test.ExerciseSubmissionType.sequential
                && currentExerciseIndex >= 0 && currentExerciseIndex != index && isTestRunning())
            test.getExercise(currentExerciseIndex).setTreated(true);
        currentExerciseIndex = index;
        if (listener != null)
            listener.onTestExerciseSelected(test, test.getExercise(index), index);
    }

    /**
     * Ends a running test: every exercise is treated and the test is rated.
     *
     * @return false when no test is running
     */
    public boolean finishCurrentTest() {
        if (!isTestRunning())
            return false;
        finish();
        return true;
    }

    private void finish() {
        tickGeneration++;
        test.state = Test.STATE_FINISHED;
        for (Exercise exercise : test.getExercises())
            exercise.setTreated(true);
        test.state = Test.STATE_RATED;
        if (listener != null)
            listener.onTestFinish(test);
    }

    public void abortCurrentTest() {
        if (!isTestRunning())
            return;
        tickGeneration++;
        test.state = Test.STATE_ABORTED;
        aborted = true;
        if (listener != null)
            listener.onTestAborted(test);
    }

    /**
     * Stops the timer and forgets the listener.
     */
    public void destroyCurrentTest() {
        tickGeneration++;
        listener = null;
    }

    /**
     * Replaces the test by a new run of the questionnaire, and starts it.
     */
    public void resetTest() {
        reset(true, questionnaire);
    }

    /**
     * Replaces the test by a new run.
     *
     * @param restart     true to start the new run at once
     * @param qcmRestorer gives the questions of the new run from the questionnaire, null for all
     */
    public void resetTest(boolean restart, Decoder<List<Qcm>, Questionnaire> qcmRestorer) throws Exception {
        Questionnaire source = questionnaire;
        if (qcmRestorer != null) {
            source = questionnaire.clone();
            source.setQcms(qcmRestorer.decode(questionnaire));
        }
        reset(restart, source);
    }

    private void reset(boolean restart, Questionnaire source) {
        tickGeneration++;
        test = new Test(source, submissionType);
        currentExerciseIndex = -1;
        aborted = false;
        timedOut = false;
        if (restart) {
            started = true;
            test.state = Test.STATE_RUNNING;
        }
        if (listener != null)
            listener.onTestReset(test);
        if (restart)
            scheduleTick();
    }

    private void scheduleTick() {
        final int generation = ++tickGeneration;
        final Test ticking = test;
        runnableDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                if (generation == tickGeneration && ticking == test && test.state == Test.STATE_RUNNING)
                    tick();
            }
        }, TICK_INTERVAL);
    }

    private void tick() {
        int generation = tickGeneration;
        if (!test.isInfinite())
            test.timeLeft = Math.max(0, test.timeLeft - TICK_INTERVAL);
        if (listener != null)
            listener.onTestTimeTick(test);
        // a listener may have paused, finished or reset the test meanwhile
        if (generation != tickGeneration || test.state != Test.STATE_RUNNING)
            return;
        if (!test.isInfinite() && test.timeLeft <= 0) {
            timedOut = true;
            test.state = Test.STATE_TIME_OUT;
            if (listener != null)
                listener.onTestTimeOut(test);
            finish();
        } else {
            scheduleTick();
        }
    }
}
