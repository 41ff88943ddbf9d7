package com.solrozo.qcm.activities;

import static com.solrozo.qcm.activities.ProjectViewerScoringAndImportTest.clickPolicy;
import static com.solrozo.qcm.activities.ProjectViewerScoringAndImportTest.openPolicies;
import static com.solrozo.qcm.activities.ProjectViewerScoringAndImportTest.openQuiz;
import static com.solrozo.qcm.activities.ProjectViewerSettingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dialog.CommonDialog;
import app.editor.EditorRatingPolicyRepository;

/**
 * The premium gate of the project viewer, for a user who bought nothing: a custom scoring policy
 * picked gets the premium offer and is not applied. (The gates attach to the first application
 * of a test JVM only, so this class holds one test.)
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectViewerCustomPolicyGateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aCustomPolicyPickedByAnUnpaidUserIsOfferedNotApplied() throws Exception {
        String uri = "file://" + folder.getRoot().getAbsolutePath() + "/quiz.qcm";
        ProjectViewerActivity activity = openQuiz(uri);
        waitFor(() -> Monetizer.getOrchestrator().getSession(activity) != null);
        // A policy of the user's own, made after the built-in ones are seeded (on a trial, say).
        EditorRatingPolicyRepository policies = new EditorRatingPolicyRepository(activity);
        Thread.sleep(2);
        policies.addPolicy(SimpleRatingPolicy.createDefinitionAddMarksPerSuccess(2D)
                .buildUpon().setTitle("Two per right answer").build());

        clickPolicy(openPolicies(activity), "Two per right answer");

        CommonDialog offer = (CommonDialog) activity.getSupportFragmentManager().findFragmentByTag("message");
        assertTrue(offer.getMessageString().startsWith(activity.getString(R.string.message_unlock_scoring_policy)));
        assertNull(Quasatro.read(uri).getSummary().getConfig().getRatingPolicyDefinition());
        assertEquals(activity.getString(R.string.hint_rating_policy), activity.previewController.ratingView.getText().toString());
    }
}
