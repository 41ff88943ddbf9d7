package com.android.qmaker.creator.activities;

import static com.android.qmaker.creator.activities.EditorActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.activities.ProjectViewerScoringAndImportTest;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.dialog.CommonDialog;

/**
 * The editor's premium gate, for a user who bought the editor alone: a question moved in the
 * dashboard drawer gets the offer and goes back to its place, on screen and in the file. (The
 * gates attach to the first application of a test JVM only, so this class holds one test.)
 */
@RunWith(RobolectricTestRunner.class)
public class EditorReorderGateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aReorderRefusedToAnUnpaidUserKeepsTheOldOrder() throws Exception {
        ProjectViewerScoringAndImportTest.buy("qcm_change"); // as a buyer of the editor alone
        String uri = EditorActivityTest.threeQuestions(folder.getRoot());
        EditorActivity activity = EditorActivityTest.open(uri);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the gate attaches to the editor
        assertNotNull(Monetizer.getOrchestrator().getSession(activity));

        EditorActivityTest.dragFirstOntoSecond(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the gate answers a move after 800 ms
        CommonDialog offer = (CommonDialog) activity.getSupportFragmentManager().findFragmentByTag("QDialog");
        assertTrue(offer.getMessageString().contains(activity.getString(R.string.msg_reorder_q_and_a_premium)));
        activity.goToPage(1);
        waitFor(() -> activity.getCurrentPosition() == 1 && activity.getCurrentPage() != null);
        assertEquals("2 + 2?", activity.getCurrentPage().getQcm().getQuestion().getLabel());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor(() -> !activity.hasUnsavedChanges());

        Questionnaire read = Quasatro.read(uri).getQuestionnaire();
        assertEquals("Capital of France?", read.getQcm(0).getQuestion().getLabel());
        assertEquals("2 + 2?", read.getQcm(1).getQuestion().getLabel());
    }
}

