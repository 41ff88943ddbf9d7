/*
 * Writes the copy sheet of a played package to a .cpsx file, then opens that file the way the app
 * would. CPSXReaderActivity is built on a VIEW intent for the file, and the intent it starts is
 * used to build ExerciseActivity. The shared QRunner instance that activity prepares must replay
 * the same answer and marks. The runner is the singleton from getInstance, so it is released after
 * writing and again after the test.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.quasatro.survey.core.io.CPSXFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CPSXReaderActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void release() {
        QRunner.getInstance().release();
    }

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper each time so work posted
     * there runs. On timeout it returns quietly, and the assertions after it fail.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @org.junit.Test
    public void theCopySheetOfAFinishedTestOpensWithTheSameResult() throws Exception {
        Qcm capital = new Qcm("The capital of France?");
        capital.setType("open");
        capital.addProposition(new Qcm.Proposition("Paris", true));
        Qcm even = new Qcm("Is 3 even?");
        even.addProposition(new Qcm.Proposition("yes", false));
        even.addProposition(new Qcm.Proposition("no", true));
        QSummary.Config config = new QSummary.Config();
        config.setAutoCorrectionEnable(true);
        config.setRatingPolicyDefinition(SimpleRatingPolicy.createDefinitionAddMarksPerSuccess(2));
        QcmFile file = Quasatro.newQcmFile(folder.newFile("sheet.qcm").getPath(), null, "Sheet", config, null);
        Questionnaire questionnaire = file.getQuestionnaire();
        questionnaire.setQcms(Arrays.asList(capital, even));
        file.setQuestionnaire(questionnaire);
        file.save();

        QRunner runner = QRunner.getInstance();
        runner.prepare(Quasatro.read(file.getUriString()), Test.ExerciseSubmissionType.simultaneously);
        runner.start();
        Test test = runner.getTestManager().getCurrentTest();
        // Only the open question is answered; the second stays empty.
        test.getExercise(0).setAnswer("Paris");
        runner.stop();
        CopySheet sheet = runner.getTestManager().getTestCopySheet();
        // The marks are kept to compare with the replay, so the test needs no figure for how the
        // policy rates the empty question.
        double marks = sheet.getRating().getReachedMarks();
        File cpsx = folder.newFile("sheet.cpsx");
        CPSXFile.write(cpsx.getPath(), sheet, file, null);
        // The runner is released before reading, so the player has to prepare it from the file
        // instead of reusing the played test.
        runner.release();

        CPSXReaderActivity reader = Robolectric.buildActivity(CPSXReaderActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(cpsx), "application/cpsx")).setup().get();
        Intent[] play = new Intent[1];
        // The array holds the intent because a lambda can only capture effectively final locals.
        waitFor(() -> (play[0] = shadowOf(reader).getNextStartedActivity()) != null);
        assertNotNull(play[0]);
        // The reader asks for play state 10, which the player keeps, as the last assertion checks.
        assertEquals(10, play[0].getIntExtra("play_state", 0));

        ExerciseActivity player = Robolectric.buildActivity(ExerciseActivity.class, play[0]).setup().get();
        waitFor(() -> QRunner.getInstance().isPrepared() && QRunner.getInstance().getTestManager() != null);
        Test replayed = QRunner.getInstance().getTestManager().getCurrentTest();
        assertEquals("Paris", replayed.getExercise(0).getAnswer(0).getLabel());
        assertEquals(marks, replayed.getRating().getReachedMarks(), 1e-9);
        assertEquals(10, player.getPlayState());
    }
}
