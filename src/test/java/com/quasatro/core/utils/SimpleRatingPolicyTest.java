package com.quasatro.core.utils;

import static org.junit.Assert.assertEquals;

import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;

import java.util.Collections;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each rule of a simple rating policy, on the outcome of one exercise (expected successes,
 * successes, failures, empty answer), then the final-score rule on a played test.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleRatingPolicyTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    static double marks(SimpleRatingPolicy.DefinitionBuilder builder, int expected, int success, int failure, boolean empty) {
        return new SimpleRatingPolicy(builder.build()).rate(expected, success, failure, empty).getReachedMarks();
    }

    @org.junit.Test
    public void eachRuleChangesTheMarksOfAnExercise() {
        // marks per success, partial success allowed: 2 of 3 successes at 0.5
        assertEquals(1.0, marks(new SimpleRatingPolicy.DefinitionBuilder().setMarksToAddPerSuccess(0.5), 3, 2, 0, false), 1e-9);
        // marks per failure: 2 successes, 1 wrong choice
        assertEquals(1.5, marks(new SimpleRatingPolicy.DefinitionBuilder().setMarksToDeducePerfailure(0.5), 3, 2, 1, false), 1e-9);
        // cancel marks on failure: the wrong choice cancels the 2 marks, and still deduces
        assertEquals(-0.5, marks(new SimpleRatingPolicy.DefinitionBuilder().setMarksToDeducePerfailure(0.5).setCancelMarksOnFailure(true), 3, 2, 1, false), 1e-9);
        // no partial success: 2 of 3 scores nothing, the whole scores once; a failed exercise deduces once
        SimpleRatingPolicy.DefinitionBuilder allOrMinus = new SimpleRatingPolicy.DefinitionBuilder().setAllowPartialSuccess(false)
                .setResetMarksOnSuccess(true).setMarksToAddPerSuccess(2).setMarksToDeducePerfailure(1);
        assertEquals(-1, marks(allOrMinus, 3, 2, 0, false), 1e-9);
        assertEquals(-1, marks(allOrMinus, 3, 1, 2, false), 1e-9);
        assertEquals(2, marks(allOrMinus, 3, 3, 0, false), 1e-9);
        // marks on an empty answer
        assertEquals(-0.25, marks(new SimpleRatingPolicy.DefinitionBuilder().setMarksOnNoAnswer(-0.25), 2, 0, 0, true), 1e-9);
    }

    /** A started test of the one question, rated by the policy. */
    static TestManager startTest(Qcm qcm, SimpleRatingPolicy.DefinitionBuilder policy) {
        Questionnaire questionnaire = new Questionnaire();
        questionnaire.setQcms(Collections.singletonList(qcm));
        questionnaire.getConfig().setRatingPolicyDefinition(policy.build());
        TestManager manager = new TestManager(questionnaire, Test.ExerciseSubmissionType.simultaneously);
        manager.startTest(null);
        return manager;
    }

    @org.junit.Test
    public void aNegativeFinalScoreNeedsThePolicyToAllowIt() {
        for (boolean allowed : new boolean[]{false, true}) {
            Qcm qcm = new Qcm("The capital of France?");
            qcm.setType("open");
            qcm.addProposition(new Qcm.Proposition("Paris", true));
            TestManager manager = startTest(qcm, new SimpleRatingPolicy.DefinitionBuilder()
                    .setMarksToDeducePerfailure(1).setAllowNegativeFinalScore(allowed));
            manager.getCurrentTest().getExercise(0).setAnswer("Lyon");
            manager.finishCurrentTest();
            assertEquals(allowed ? -1 : 0, manager.getTestCopySheet().getRating().getReachedMarks(), 1e-9);
        }
    }

    @org.junit.Test
    public void aPartAnswerEarnsAPartOfTheWholeWhenMarksAreResetOnSuccess() {
        Qcm qcm = new Qcm("Name the three primary colours");
        qcm.setType("enumerate_each");
        for (String colour : new String[]{"red", "green", "blue"})
            qcm.addProposition(new Qcm.Proposition(colour, true));
        TestManager manager = startTest(qcm, new SimpleRatingPolicy.DefinitionBuilder()
                .setMarksToAddPerSuccess(3).setResetMarksOnSuccess(true));
        manager.getCurrentTest().getExercise(0).getAnswer(0).setLabel("red");
        manager.getCurrentTest().getExercise(0).getAnswer(1).setLabel("blue");
        manager.finishCurrentTest();
        // 2 of the 3 items: two thirds of the 3 marks the whole exercise is worth
        assertEquals(2, manager.getTestCopySheet().getRating().getReachedMarks(), 1e-9);
    }
}
