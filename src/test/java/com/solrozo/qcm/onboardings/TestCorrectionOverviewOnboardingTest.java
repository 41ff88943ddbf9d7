package com.solrozo.qcm.onboardings;

import static com.solrozo.qcm.onboardings.ProjectViewerOverviewOnboardingTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import app.dialog.CommonDialog;

import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.quasatro.quizzer.core.R;

import java.util.Collections;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The correction overview, played over a running quiz as the exam overview starts it: when the
 * quiz ends with its score, the overview takes over the score dialog's buttons and ends (recorded
 * as shown); while the other play modes' overviews were never shown, "Correction" then suggests
 * discovering another play mode instead of closing the quiz.
 */
@RunWith(RobolectricTestRunner.class)
public class TestCorrectionOverviewOnboardingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void release() throws InterruptedException {
        QRunner.getInstance().release();
        host.StartUp.settle();
    }

    /** The onboarding dialog of that title showing over the quiz, if any. */
    static CommonDialog shown(QuizActivity activity, int title) {
        return (CommonDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CommonDialog && ((CommonDialog) f).getDialog() != null && ((CommonDialog) f).getDialog().isShowing()
                        && activity.getString(title).equals(((CommonDialog) f).getTitleView().getText().toString()))
                .findFirst().orElse(null);
    }

    @Test
    public void theScoreDialogSuggestsAnotherPlayModeOnceTheOverviewHasEnded() throws Exception {
        // a one-question quiz of 3 s, scored when it ends
        Qcm capital = new Qcm("The capital of France?");
        capital.setType("open");
        capital.addProposition(new Qcm.Proposition("Paris", true));
        QSummary.Config config = new QSummary.Config();
        config.setDuration(3000);
        config.setAutoCorrectionEnable(true);
        QcmFile file = Quasatro.newQcmFile(folder.newFile("capital.qcm").getPath(), null, "Capital", config, null);
        file.getQuestionnaire().setQcms(Collections.singletonList(capital));
        file.save();
        QuizActivity activity = Robolectric.buildActivity(QuizActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(file.getUriString()))).setup().get();
        waitFor(() -> QRunner.getInstance().isPrepared() && QRunner.getInstance().getTestManager() != null);
        assertTrue(OnboardingManager.getInstance().show(activity, "exercise", "overview_test_correction", false, activity.getQPackage(), 0));

        // the time runs out while the overview shows: the score comes and the overview has ended
        waitFor(() -> shown(activity, R.string.title_overview) != null);
        Supplier<AlertDialog> score = () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && activity.getString(R.string.score_dialog_title).equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
        };
        waitFor(() -> score.get() != null);
        waitFor(() -> OnboardingManager.isShown("exercise", "overview_test_correction"));
        assertFalse(OnboardingManager.isShown("exercise", "overview_challenge") || OnboardingManager.isShown("exercise", "overview_exam"));

        score.get().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse("the quiz closed instead of suggesting another play mode", activity.isFinishing());
        waitFor(() -> shown(activity, R.string.title_discover_play_mode) != null);
    }
}
