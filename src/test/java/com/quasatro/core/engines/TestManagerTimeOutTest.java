/*
 * Starts a sequential one-question test of 2000 ms with a listener that records each callback as a
 * string, with tick events carrying the time left. Time is then moved forward with Robolectric's
 * idleFor on the main looper instead of being waited for. One second running, five seconds paused
 * and five more running trace the countdown. The event list therefore checks both the order of
 * callbacks and that no time passes while paused.
 */
package com.quasatro.core.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A timed test counts down on the main thread, stops counting while paused, and once no time is
 * left is timed out and finished.
 */
@RunWith(RobolectricTestRunner.class)
public class TestManagerTimeOutTest {

    @org.junit.Test
    public void aTestWithoutTimeLeftIsTimedOutAndFinished() {
        Qcm qcm = new Qcm("2 + 2?");
        qcm.addProposition(new Qcm.Proposition("4", true));
        qcm.addProposition(new Qcm.Proposition("5", false));
        Questionnaire questionnaire = new Questionnaire();
        questionnaire.setQcms(Collections.singletonList(qcm));
        questionnaire.getConfig().setDuration(2000);

        final List<String> events = new ArrayList<>();
        TestManager manager = new TestManager(questionnaire, Test.ExerciseSubmissionType.sequential);
        manager.startTest(new TestManager.TestStateListener() {
            public void onTestStart(Test test) { events.add("start"); }
            public void onTestPaused(Test test) { events.add("pause"); }
            public void onTestResume(Test test) { events.add("resume"); }
            public void onTestReset(Test test) { events.add("reset"); }
            public void onTestAborted(Test test) { events.add("abort"); }
            public void onTestFinish(Test test) { events.add("finish"); }
            public void onTestTimeOut(Test test) { events.add("timeout"); }
            public void onTestTimeTick(Test test) { events.add("tick " + test.getTimeLeft()); }
            public void onTestExerciseSelected(Test test, Exercise exercise, int index) { events.add("select"); }
        });

        // 1000 ms run out of 2000 gives the tick with 1000 left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        manager.pause();
        // Five seconds is far more than the 1000 ms left, so a clock still running here would time
        // the test out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1000, manager.getTestTimeLeft());
        manager.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // No tick comes while paused; after resume the last 1000 ms give tick 0, and timeout comes
        // before finish.
        assertEquals(List.of("start", "tick 1000", "pause", "resume", "tick 0", "timeout", "finish"), events);
        assertTrue(manager.isTestTimeOut());
        // A timed-out test ends rated, as a stopped one does.
        assertEquals(Test.STATE_RATED, manager.getCurrentTest().state);
    }
}
