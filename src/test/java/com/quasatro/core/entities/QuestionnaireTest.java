/*
 * Checks that a questionnaire survives its own text form, and that derived Qcm and config values
 * follow the rules callers rely on. twoQuestions builds the shared fixture: a title, a 60000 ms
 * duration, a two-choice question with one true proposition, and an open question whose one answer
 * is case-sensitive.
 */
package com.quasatro.core.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    static Questionnaire twoQuestions() {
        Questionnaire questionnaire = new Questionnaire();
        questionnaire.setTitle("Capitals");
        questionnaire.getConfig().setDuration(60000);
        Qcm first = new Qcm("Capital of France?");
        first.addProposition(new Qcm.Proposition("Paris", true));
        first.addProposition(new Qcm.Proposition("Lyon", false));
        Qcm second = new Qcm("Capital of Japan?");
        second.setType("open");
        Qcm.Proposition tokyo = new Qcm.Proposition("Tokyo", true);
        tokyo.setCaseSensitive(true);
        second.addProposition(tokyo);
        questionnaire.getQcms().add(first);
        questionnaire.getQcms().add(second);
        return questionnaire;
    }

    @Test
    public void questionnaireTextReadsBackEqual() throws Exception {
        Questionnaire written = twoQuestions();
        Questionnaire read = Questionnaire.fromString(written.toString());

        // Comparing the whole text checks every serialized field, not only those asserted below.
        assertEquals(written.toString(), read.toString());
        assertEquals(2, read.getQuestionCount());
        assertTrue(read.getQcm(0).getProposition(0).getTruth());
        assertFalse(read.getQcm(0).getProposition(1).getTruth());
        assertTrue(read.getQcm(1).getProposition(0).isCaseSensitive());
        assertEquals(60000, read.getConfig().getDuration());
        // the summary entry may hold a questionnaire's text: it reads as a summary
        assertEquals("Capitals", QSummary.fromString(written.toString()).getTitle());
    }

    @Test
    public void rulesCallersRestOn() {
        Questionnaire questionnaire = twoQuestions();
        Qcm first = questionnaire.getQcm(0), second = questionnaire.getQcm(1);

        assertEquals(2, first.getPropositionCount());
        // The per-exercise limit is 0 until it is set.
        assertEquals(0, first.getMaxPropositionPerExercise());
        first.setMaxPropositionPerExercise(3);
        assertEquals(3, Qcm.copy(first).getMaxPropositionPerExercise());

        // A question's case sensitivity follows its propositions: of the two questions, only the
        // second has a case-sensitive one.
        assertFalse(first.isCaseSensitive());
        assertTrue(second.isCaseSensitive());

        // Multiple is derived from the truths, not set. One true proposition is single, and making
        // Lyon true gives two, so the same question turns multiple.
        assertFalse(first.isTypeMultiple());
        first.getProposition(1).setTruth(true);
        assertTrue(first.isTypeMultiple());
        assertTrue(second.isTypeOpen());

        first.setPropositionRandomizationType(Qcm.PROPOSITION_RANDOMIZATION_TYPE_NEVER);
        assertEquals(Qcm.PROPOSITION_RANDOMIZATION_TYPE_NEVER, Qcm.copy(first).getPropositionRandomizationType());
        questionnaire.getConfig().setRandomEnable(true);
        // isRandomEnable on the clone reads the flag set on the original's config, so the clone
        // carries that config.
        assertTrue(questionnaire.clone().isRandomEnable());
    }
}
