/*
 * Robolectric tests use the project viewer's settings rows and summary panels on a one-question
 * quiz, then check what the viewer writes to the quiz file or lists as rows. Quizzes are made with
 * ProjectViewerScoringAndImportTest.openQuiz. waitFor polls a condition while running the main
 * looper, and other test classes import it for their own waits. clickRow creates and binds its own
 * view holder for a row instead of using the RecyclerView's laid-out children, and clicks that
 * holder's value view.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.adapters.PropertyAdapter;
import app.dialog.CommonDialog;
import app.dialogs.MessageDialog;
import app.dialogs.TimePickerDialog;

/**
 * The project viewer's settings rows: the duration and the maximum question count picked in their
 * dialogs are saved in the package; the level and scoring rows open their editors; questions
 * removed then brought back by the snackbar's undo stay in the next save; random choice confirmed
 * again keeps one questions-per-session row.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectViewerSettingsTest {
    /**
     * A new folder for each test holds its quiz.qcm.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, each running 50 ms of main-looper time and sleeping 10 ms of real
        // time so work on other threads can post its results; the real sleeping adds up to about 5
        // s.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Fails with "timed out" if the condition still does not hold after the last round.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Clicks the value of the row standing for that setting. */
    static void clickRow(ProjectViewerActivity activity, String extra) {
        PropertyAdapter adapter = activity.previewController.getAdapter();
        // The row's position is the index of the property found by its extra key in the adapter's
        // list.
        int position = adapter.getProperties().indexOf(adapter.findProperty(extra));
        // A holder is created and bound for that position, so its value view has the row's click
        // listener; the 100 ms idle lets the dialog or popup that the click opens appear.
        PropertyAdapter.ViewHolder holder = adapter.createViewHolder(activity.previewController.recyclerView, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        holder.valueView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void durationAndMaxQuestionCountAreSavedInThePackage() throws Exception {
        String uri = "file://" + folder.getRoot().getAbsolutePath() + "/quiz.qcm";
        QSummary.Config config = new QSummary.Config();
        config.setRandomEnable(true); // the max question count row stands while random choice is on
        ProjectViewerActivity activity = ProjectViewerScoringAndImportTest.openQuiz(uri, config);
        // Rows are built once the quiz has loaded, so the test waits for the maxRandom row before
        // clicking it.
        waitFor(() -> activity.previewController.getAdapter().findProperty("maxRandom") != null);

        clickRow(activity, "maxRandom");
        // The latest CommonDialog is the max-count input; get() fails the test if none was opened.
        CommonDialog maxDialog = (CommonDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CommonDialog).reduce((a, b) -> b).get();
        maxDialog.getInputView().setText("5");
        maxDialog.dismissWithButton(DialogInterface.BUTTON_POSITIVE, true);
        // Waits until the save is over and the count 5 is on disk.
        waitFor(() -> !activity.isSaving() && Quasatro.read(uri).getSummary().getConfig().getMaxQuestionCountPerSession() == 5);

        // The duration is saved after the count, so the asserts also show that the second save
        // kept the first value.
        long expected = confirmDuration(activity, uri);

        QSummary.Config saved = Quasatro.read(uri).getSummary().getConfig();
        assertEquals(5, saved.getMaxQuestionCountPerSession());
        assertEquals(expected, saved.getDuration());

        // the summary's level and scoring rows open their editors
        activity.findViewById(app.resources.ResIdsBlockF.levelPanel).performClick();
        activity.findViewById(app.resources.ResIdsBlockF.ratingPanel).performClick();
        // Runs the clicks on the level and scoring panels, so both editor dialogs are among the
        // fragments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof app.dialogs.KnowledgeLevelChooserDialog));
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof app.dialogs2.RatingPolicyEditDialog));
    }

    /** Confirms the duration row's time picker and waits for the save; returns the picked duration. */
    static long confirmDuration(ProjectViewerActivity activity, String uri) throws Exception {
        clickRow(activity, "duration");
        // The first TimePickerDialog is confirmed with its preset time.
        TimePickerDialog timePicker = (TimePickerDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TimePickerDialog).findFirst().get();
        timePicker.dismissWithButton(DialogInterface.BUTTON_POSITIVE, true);
        // The duration is read from the picker in milliseconds after the click, then compared with
        // the saved one.
        long expected = timePicker.getSelectedTime().toMillis();
        waitFor(() -> !activity.isSaving() && Quasatro.read(uri).getSummary().getConfig().getDuration() == expected);
        return expected;
    }

    static MessageDialog removeDialog(ProjectViewerActivity activity, String message) {
        // The MessageDialog whose message equals the given text, or null, so a wait can poll until
        // the removal confirmation shows.
        return (MessageDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MessageDialog && message.equals(((MessageDialog) f).getMessageString())).findFirst().orElse(null);
    }

    @Test
    public void questionsBroughtBackByUndoStayInTheNextSave() throws Exception {
        String uri = "file://" + folder.getRoot().getAbsolutePath() + "/quiz.qcm";
        ProjectViewerActivity activity = ProjectViewerScoringAndImportTest.openQuiz(uri);
        waitFor(() -> activity.previewController.getAdapter().findProperty("totalQuestionCount") != null);

        clickRow(activity, "totalQuestionCount");
        // The totalQuestionCount row's popup offers removing every question; the action is run by
        // its id.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(app.resources.ResIdsBlockF.remove_all_questions, 0);
        String question = activity.getString(app.resources.ResourceIds.message_remove_all_questions);
        waitFor(() -> removeDialog(activity, question) != null);
        removeDialog(activity, question).dismissWithButton(DialogInterface.BUTTON_POSITIVE, true);
        // Undo is reached through currentSnackbar, so the wait needs it to be set and shown.
        waitFor(() -> activity.currentSnackbar != null && activity.currentSnackbar.isShown());
        // the snackbar's undo action
        ((ViewGroup) activity.currentSnackbar.getView()).getChildAt(1).performClick();

        // Confirming the duration makes a new save, which must write the questions as undo
        // restored them.
        confirmDuration(activity, uri);

        // 1 is the quiz's original question, back after the undo.
        assertEquals(1, Quasatro.read(uri).getQuestionnaire().getQcms().size());
    }

    @Test
    public void confirmingRandomChoiceAgainKeepsOneQuestionsPerSessionRow() throws Exception {
        String uri = "file://" + folder.getRoot().getAbsolutePath() + "/quiz.qcm";
        QSummary.Config config = new QSummary.Config();
        config.setRandomEnable(true);
        ProjectViewerActivity activity = ProjectViewerScoringAndImportTest.openQuiz(uri, config);
        waitFor(() -> activity.previewController.getAdapter().findProperty("maxRandom") != null);

        clickRow(activity, "randomEnable");
        // Confirms "yes" on random choice while it is already on, which rebuilds the rows.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(app.resources.ResIdsBlockF.confirm_yes, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // The rows are counted by their extra, so a second maxRandom row would make the count 2.
        assertEquals(1, activity.previewController.getAdapter().getProperties().stream().filter(p -> "maxRandom".equals(p.getExtra())).count());
    }
}
