package com.solrozo.qcm.activities;

import static com.solrozo.qcm.activities.ProjectViewerScoringAndImportTest.importQxtFirstTime;
import static com.solrozo.qcm.activities.ProjectViewerScoringAndImportTest.openQuiz;
import static com.solrozo.qcm.activities.ProjectViewerScoringAndImportTest.twoQuestions;
import static com.solrozo.qcm.activities.ProjectViewerSettingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.dialog.CommonDialog;

/**
 * The premium gate of the questions import, for a user who bought nothing: the first QXT import,
 * made through the format explanation, gets the offer and adds nothing. (The gates attach to the
 * first application of a test JVM only, so this class holds one test.)
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectViewerQxtImportGateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theFirstQxtImportOfAnUnpaidUserGetsTheOfferAndAddsNothing() throws Exception {
        String uri = "file://" + folder.getRoot().getAbsolutePath() + "/quiz.qcm";
        ProjectViewerActivity activity = openQuiz(uri);
        waitFor(() -> Monetizer.getOrchestrator().getSession(activity) != null);

        importQxtFirstTime(activity, twoQuestions(folder));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("message") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        CommonDialog offer = (CommonDialog) activity.getSupportFragmentManager().findFragmentByTag("message");
        assertTrue(offer.getMessageString().startsWith(activity.getString(R.string.message_unlock_q_and_a_import)));
        assertEquals(1, Quasatro.read(uri).getQuestionnaire().getQuestionCount());
    }
}
