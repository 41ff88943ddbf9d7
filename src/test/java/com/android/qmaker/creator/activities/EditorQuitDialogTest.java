package com.android.qmaker.creator.activities;

import static com.android.qmaker.creator.activities.EditorActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.quizzer.core.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.time.Duration;

import app.dialog.CommonDialog;

/**
 * Leaving the editor with unsaved changes: the prompt's "quit" leaves without saving, its "save
 * and quit" saves and leaves; the toolbar's Up saves and leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorQuitDialogTest {

    @After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Opens the editor on a new quiz whose one question is "Capital of France?" (Paris, Lyon). */
    static EditorActivity openQuiz(File dir) throws Exception {
        return EditorActivityTest.open(EditorActivityTest.newPackage(dir, true));
    }

    /** Opens the quiz and changes "Lyon" into "Marseille". */
    static EditorActivity openAndChange(File dir) throws Exception {
        EditorActivity activity = openQuiz(dir);
        ViewGroup rows = (ViewGroup) activity.getCurrentPage().findView(R.id.propositionContainer);
        ((EditText) rows.getChildAt(1).findViewById(android.R.id.input)).setText("Marseille");
        return activity;
    }

    /** Changes "Lyon" into "Marseille", goes back and answers the unsaved-changes prompt. */
    static EditorActivity changeThenLeave(File dir, int button) throws Exception {
        EditorActivity activity = openAndChange(dir);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((CommonDialog) activity.getSupportFragmentManager().findFragmentByTag("QDialog")).getButton(button).performClick();
        waitFor(activity::isFinishing);
        // the editor left is destroyed, as on a device (its premium session stops listening)
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
        return activity;
    }

    @Test
    public void quitLeavesWithoutSaving() throws Exception {
        changeThenLeave(folder.getRoot(), DialogInterface.BUTTON_NEGATIVE);

        assertEquals("Lyon", Quasatro.read("file://" + folder.getRoot() + "/quiz.qcm").getQuestionnaire().getQcm(0).getProposition(1).getLabel());
    }

    @Test
    public void saveAndQuitSavesThenLeaves() throws Exception {
        changeThenLeave(folder.getRoot(), DialogInterface.BUTTON_NEUTRAL);

        assertEquals("Marseille", Quasatro.read("file://" + folder.getRoot() + "/quiz.qcm").getQuestionnaire().getQcm(0).getProposition(1).getLabel());
    }

    @Test
    public void upAfterAChangeSavesItThenLeaves() throws Exception {
        EditorActivityTest.startBehindTheGates();
        EditorActivity activity = openAndChange(folder.getRoot());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        waitFor(activity::isFinishing);

        assertEquals("Marseille", Quasatro.read("file://" + folder.getRoot() + "/quiz.qcm").getQuestionnaire().getQcm(0).getProposition(1).getLabel());
    }
}
