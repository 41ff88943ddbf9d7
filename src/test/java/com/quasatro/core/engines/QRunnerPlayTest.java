/*
 * Saves a two-question package to a temporary file, reads it back by URI and plays it through
 * QRunner. The steps run in order: prepare, start, write answers straight onto the current test's
 * exercises, then stop, which rates the test. The copy sheet's text is parsed by CopySheet.from
 * and handed to a second runner's prepare, which rebuilds the test with its answers and rating
 * without being started. The second test uses no file or runner and starts a TestManager on an
 * in-memory questionnaire.
 */
package com.quasatro.core.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Rating;
import com.quasatro.core.utils.SimpleRatingPolicy;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A two-question package played through the runner: one answer right, one wrong. The score is the
 * one the package's rating policy gives, and the copy sheet written for the test brings the same
 * answers back in a new run.
 */
@RunWith(RobolectricTestRunner.class)
public class QRunnerPlayTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Three propositions are true: two in the select_each question and Paris in the open one. At
     * one mark per success the maximum is therefore 3 marks. The package is saved before it is
     * returned, so its URI can be read back.
     */
    static QcmFile createPackage(File file, boolean allowNegative) throws Exception {
        Qcm even = new Qcm("Which numbers are even?");
        even.setType("select_each");
        even.addProposition(new Qcm.Proposition("2", true));
        even.addProposition(new Qcm.Proposition("3", false));
        even.addProposition(new Qcm.Proposition("4", true));
        Qcm capital = new Qcm("The capital of France?");
        capital.setType("open");
        capital.addProposition(new Qcm.Proposition("Paris", true));

        QSummary.Config config = new QSummary.Config();
        config.setRatingPolicyDefinition(new SimpleRatingPolicy.DefinitionBuilder()
                .setMarksToAddPerSuccess(1).setMarksToDeducePerfailure(0.5).setAllowNegativeFinalScore(allowNegative).build());
        QcmFile qcmFile = Quasatro.newQcmFile(file.getPath(), null, "Basics", config, null);
        Questionnaire questionnaire = qcmFile.getQuestionnaire();
        questionnaire.setQcms(Arrays.asList(even, capital));
        qcmFile.setQuestionnaire(questionnaire);
        qcmFile.save();
        return qcmFile;
    }

    @org.junit.Test
    public void aPlayedTestIsScoredByItsPolicyAndItsCopySheetRestoresTheAnswers() throws Exception {
        QcmFile qcmFile = createPackage(folder.newFile("basics.qcm"), false);
        QRunner runner = new QRunner();
        // The runner plays what was saved, not the in-memory file object.
        runner.prepare(Quasatro.read(qcmFile.getUriString()), Test.ExerciseSubmissionType.simultaneously);
        assertTrue(runner.start());

        Test test = runner.getTestManager().getCurrentTest();
        for (Qcm.Proposition answer : test.getExercise(0).getAnswers())
            answer.setTruth(!"3".equals(answer.getLabel()));
        // Lyon against the expected Paris is the one failure.
        test.getExercise(1).setAnswer("Lyon");
        assertTrue(runner.stop());

        // 2 successes of 1 mark, then one wrong answer deducing 0.5, out of 3 marks
        Rating rating = runner.getTestManager().getTestCopySheet().getRating();
        assertEquals(1.5, rating.getReachedMarks(), 1e-9);
        assertEquals(3, rating.getMaximumMarks(), 1e-9);
        // eval is reached marks over maximum marks: 1.5 / 3 = 0.5.
        assertEquals(0.5, rating.eval(), 1e-9);
        assertEquals(Test.STATE_RATED, test.state);

        String text = runner.getTestManager().getTestCopySheet().toString();
        QRunner replay = new QRunner();
        // The copy sheet passed here supplies the answers, and start is never called on this
        // runner.
        replay.prepare(Quasatro.read(qcmFile.getUriString()), null, CopySheet.from(text));
        Test restored = replay.getTestManager().getCurrentTest();
        Exercise even = restored.getExercise(0);
        // Answers are compared index by index, so restoring has to keep them in the order they had
        // in the played test.
        for (int i = 0; i < even.getAnswers().size(); i++) {
            assertEquals(test.getExercise(0).getAnswer(i).getLabel(), even.getAnswer(i).getLabel());
            assertEquals(test.getExercise(0).getAnswer(i).getTruth(), even.getAnswer(i).getTruth());
        }
        assertEquals("Lyon", restored.getExercise(1).getAnswer(0).getLabel());
        // The restored test already carries the 1.5 marks, with no stop in the replay.
        assertEquals(1.5, restored.getRating().getReachedMarks(), 1e-9);
    }

    @org.junit.Test
    public void aMatchQuestionWithAnOddPropositionCountIsPlayed() {
        // Both match types get five propositions, an odd count, and the exercise must still offer
        // all five as answers.
        for (String type : new String[]{"match_each_column", "match_all_column"}) {
            Qcm match = new Qcm("Match each country with its capital");
            match.setType(type);
            for (String label : new String[]{"France", "Paris", "Japan", "Tokyo", "Italy"})
                match.addProposition(new Qcm.Proposition(label, true));
            Questionnaire questionnaire = new Questionnaire();
            questionnaire.setQcms(Arrays.asList(match));

            TestManager manager = new TestManager(questionnaire, Test.ExerciseSubmissionType.simultaneously);
            assertTrue(manager.startTest(null));
            assertEquals(5, manager.getCurrentTest().getExercise(0).getAnswers().size());
        }
    }
}
