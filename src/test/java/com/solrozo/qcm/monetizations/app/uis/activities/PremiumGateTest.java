package com.solrozo.qcm.monetizations.app.uis.activities;

import static com.solrozo.qcm.activities.ProjectViewerScoringAndImportTest.openQuiz;
import static com.solrozo.qcm.monetizations.app.uis.activities.MonetizationScreensTest.dialogShows;
import static com.solrozo.qcm.monetizations.app.uis.activities.MonetizationScreensTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.android.qmaker.creator.activities.EditorActivity;
import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.activities.ProjectViewerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dialog.CommonDialog;
import app.premium.PremiumOrchestrator;

/**
 * Without a licence, editing a package's questions from its page shows the unlock offer instead of
 * opening the editor; its "Go premium" opens the billing products screen. (The gates are
 * process-wide, hence a class of its own.)
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumGateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void editingAPackageWithoutLicenceShowsTheUnlockOffer() throws Exception {
        ProjectViewerActivity activity = openQuiz("file://" + folder.getRoot().getAbsolutePath() + "/quiz.qcm");
        // The premium gates are set up once billing, licences and trial have answered.
        idleUntil(() -> activity.getFile() != null && PremiumOrchestrator.getInstance().isPremium());

        activity.findViewById(R.id.edit_questions).performClick();
        String unlock = activity.getString(R.string.action_unlock), goPremium = activity.getString(R.string.action_go_premium);
        idleUntil(() -> dialogShows(unlock, goPremium));

        assertTrue(dialogShows(unlock, goPremium));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(started == null || !EditorActivity.class.getName().equals(started.getComponent().getClassName()));

        // "Go premium" opens the billing products screen.
        CommonDialog offer = (CommonDialog) activity.getSupportFragmentManager().findFragmentByTag("message");
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(BillingProductActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
