/*
 * Robolectric tests drive the project viewer of a freshly saved one-question quiz through its
 * scoring-policy and question-import dialogs, then read the quiz back from disk with Quasatro.read
 * to check what the viewer saved. Before each test, buy records the two features as purchases and
 * reloads the orchestrator's features. The static helpers (openQuiz, importFile,
 * importQxtFirstTime, twoQuestions, buy) are reused by other test classes. They advance the main
 * looper by fixed idle periods between clicks, and rely on waitFor wherever the result comes from
 * a save that ends later.
 */
package com.solrozo.qcm.activities;

import static com.solrozo.qcm.activities.ProjectViewerSettingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;
import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import app.dialog.CommonDialog;
import app.dialogs2.BaseFragment;
import app.dialogs2.MarksDefEditDialog;
import app.dialogs2.QcmImportDialog;
import app.dialogs2.RatingPolicyEditDialog;

/**
 * The project viewer of a quiz, for a user who bought the scoring policy editor and the questions
 * import: a scoring policy picked or made is saved and shown, and questions imported from a QXT
 * text or another quiz are added to the quiz (an incomplete question first shows the issues).
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectViewerScoringAndImportTest {
    /**
     * Each test gets a new folder for quiz.qcm and its import sources, and JUnit deletes it
     * afterwards, so every test can use the same quiz path without seeing another test's file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs before every test, so each test starts with both features recorded as bought; the names
     * become the suffix of the product ids that buy builds.
     */
    @Before
    public void buyFeatures() throws Exception {
        buy("scoring_policy_editor", "q_and_a_import");
    }

    /** Buys the features: only the test's own call on the store stand-in sets a purchase. */
    public static void buy(String... features) throws Exception {
        // One in-app purchase per feature, with the order id, product id and token derived from
        // the name: "q_and_a_import" gives the product id "feature_access_q_and_a_import" and the
        // token "q_and_a_import".
        for (String feature : features)
            BillingClient.testOnlyAddPurchase(BillingClient.SkuType.INAPP, "{\"orderId\":\"GPA." + feature + "\",\"packageName\":\"com.solrozo.qcm.maker\","
                    + "\"productId\":\"feature_access_" + feature + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"" + feature + "\",\"acknowledged\":true}", "sig");
        // The reload comes after the loop, so the orchestrator reads the features once every
        // purchase has been added.
        Monetizer.getOrchestrator().reloadFeatures();
    }

    /** Opens the viewer on a new quiz of one question. */
    public static ProjectViewerActivity openQuiz(String uri) throws Exception {
        // Delegates with a default Config; tests that need random choice on pass their own Config
        // to the overload.
        return openQuiz(uri, new QSummary.Config());
    }

    /** Opens the viewer on a new quiz of one question, with that configuration. */
    public static ProjectViewerActivity openQuiz(String uri, QSummary.Config config) throws Exception {
        // The quiz file is created and saved before the activity is built, because the viewer
        // opens it from the intent's data URI.
        QcmFile file = Quasatro.newQcmFile(uri, null, "quiz", config, new Bundle());
        // One question with a single right proposition, "Paris"; tests count imported questions on
        // top of it, so two imported questions give a count of 3.
        Qcm qcm = new Qcm("Capital of France?");
        qcm.addProposition(new Qcm.Proposition("Paris", true));
        file.getQuestionnaire().getQcms().add(qcm);
        file.save();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectViewerActivity.class).setData(Uri.parse(uri));
        // setup() takes the activity through create, start and resume, so its menu and views are
        // ready for clicks.
        ProjectViewerActivity activity = Robolectric.buildActivity(ProjectViewerActivity.class, intent).setup().get();
        // Blocks until the viewer has its file, so callers do not act before the quiz is loaded;
        // waitFor fails the test if that takes too long.
        waitFor(() -> activity.getFile() != null);
        return activity;
    }

    static <T extends Fragment> T shown(ProjectViewerActivity activity, Class<T> type) {
        // reduce((a, b) -> b) keeps the last matching fragment in the manager's list, so when a
        // dialog type is opened again (the policy list after a delete) the newest one is returned;
        // the result is null when none matches.
        Optional<Fragment> found = activity.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).reduce((a, b) -> b);
        return found.map(type::cast).orElse(null);
    }

    /** The policy list opened from the summary's scoring row. */
    static RatingPolicyEditDialog openPolicies(ProjectViewerActivity activity) {
        // The summary's scoring row opens the policy list; the 500 ms idle lets the dialog's
        // fragment transaction run before shown looks it up.
        activity.findViewById(app.resources.ResIdsBlockF.ratingPanel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shown(activity, RatingPolicyEditDialog.class);
    }

    static void clickPolicy(RatingPolicyEditDialog dialog, String title) {
        ViewGroup list = dialog.getContentView().findViewById(app.res.IdResIds.policyList);
        // Adapter position i is matched to the i-th child of the list view, which holds while each
        // row is laid out as a child; every row with the title is clicked, and none when no title
        // matches.
        for (int i = 0; i < dialog.getPolicyAdapter().getItemCount(); i++)
            if (title.equals(dialog.getPolicyAdapter().getItems().get(i).getTitle()))
                list.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Picks "from a quiz" (0) or "from a text file" (1) in the viewer's import dialog, then the
     * file in the picker (none when the QXT explanation comes first).
     */
    static void importFile(ProjectViewerActivity activity, int choice, File picked) {
        // The options menu item opens the import dialog; the list child at index choice is the
        // source that gets clicked.
        shadowOf(activity).clickMenuItem(R.id.import_questions);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        QcmImportDialog dialog = shown(activity, QcmImportDialog.class);
        ((ViewGroup) dialog.getContentView().findViewById(R.id.list)).getChildAt(choice).performClick();
        // Lets the click run, which either starts the file picker or shows the QXT format
        // explanation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // With a file the picker is answered at once; with null the caller handles the explanation
        // before calling pick.
        if (picked != null)
            pick(activity, picked);
    }

    static void pick(ProjectViewerActivity activity, File picked) {
        // Takes the latest activity started for a result and answers it with RESULT_OK and the
        // file's URI as data, as a picker would; this must follow the step that opened the picker.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** A QXT text of two questions, "Capital of Italy?" and "2 + 2?". */
    static File twoQuestions(TemporaryFolder folder) throws Exception {
        // TemporaryFolder.newFile throws if questions.txt already exists, so a test can make this
        // file only once.
        File text = folder.newFile("questions.txt");
        // A question line is followed by its propositions, "+" for right and "-" for wrong, and a
        // blank line separates the two questions.
        Files.write(text.toPath(), "Capital of Italy?\n+ Rome\n- Milan\n\n2 + 2?\n- 3\n+ 4\n".getBytes(StandardCharsets.UTF_8));
        return text;
    }

    /** A first QXT import: the format explanation, its "Choose a text file", then the text. */
    static void importQxtFirstTime(ProjectViewerActivity activity, File text) {
        // Choice 1 with no file, because a first import shows the format explanation instead of
        // the picker.
        importFile(activity, 1, null);
        // The latest BaseFragment is the explanation at this point; its positive button, "Choose a
        // text file", starts the picker that pick then answers.
        shown(activity, BaseFragment.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        pick(activity, text);
    }

    @Test
    public void aBuiltInPolicyPickedIsSavedAndShown() throws Exception {
        String uri = "file://" + folder.getRoot().getAbsolutePath() + "/quiz.qcm";
        ProjectViewerActivity activity = openQuiz(uri);
        // The built-in policy's title is formatted with "1" and "1", so it equals the row title
        // only if the list formats it the same way.
        String title = activity.getString(R.string.minusPerFailureTitle, "1", "1");

        clickPolicy(openPolicies(activity), title);
        // Saving ends later, so the wait needs the save to be over and a policy to be on disk
        // before the asserts read it.
        waitFor(() -> !activity.isSaving() && Quasatro.read(uri).getSummary().getConfig().getRatingPolicyDefinition() != null);

        RatingPolicyDefinition saved = Quasatro.read(uri).getSummary().getConfig().getRatingPolicyDefinition();
        assertEquals(title, saved.getTitle());
        // The summary's scoring row must show the description of the policy just saved.
        assertEquals(saved.getDescription(), activity.previewController.ratingView.getText().toString());
    }

    @Test
    public void aNewPolicyMadeInThePolicyDialogIsSaved() throws Exception {
        String uri = "file://" + folder.getRoot().getAbsolutePath() + "/quiz.qcm";
        ProjectViewerActivity activity = openQuiz(uri);

        // Leaves the policy list open with the new policy selected in it.
        createTwoPerRightAnswer(activity);
        shown(activity, RatingPolicyEditDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // select it
        // Picking the policy starts a save; the wait reads the file until a policy is there.
        waitFor(() -> !activity.isSaving() && Quasatro.read(uri).getSummary().getConfig().getRatingPolicyDefinition() != null);

        RatingPolicyDefinition saved = Quasatro.read(uri).getSummary().getConfig().getRatingPolicyDefinition();
        assertEquals("Two per right answer", saved.getTitle());
        // The "2" typed in the add-marks input comes back as marksToAddPerSuccess in the policy's
        // data.
        assertEquals(2D, saved.getData().getDouble("marksToAddPerSuccess"), 0);
    }

    @Test
    public void aPolicyDeletedFromItsMenuStaysDeleted() throws Exception {
        String uri = "file://" + folder.getRoot().getAbsolutePath() + "/quiz.qcm";
        ProjectViewerActivity activity = openQuiz(uri);
        createTwoPerRightAnswer(activity);

        RatingPolicyEditDialog list = shown(activity, RatingPolicyEditDialog.class);
        // The row is found by the title's index among the adapter items and clicked as the same
        // child index of the list.
        int row = titles(list).indexOf("Two per right answer");
        ((ViewGroup) list.getContentView().findViewById(app.res.IdResIds.policyList)).getChildAt(row).performLongClick();
        // The long click opens a popup menu; its click listener is called directly with the delete
        // item, as a tap on that item would.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(app.res.IdResIds.menuDelete));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The latest CommonDialog is the delete confirmation.
        shown(activity, CommonDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // delete
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // the list opens again, read from the store
        assertFalse(titles(shown(activity, RatingPolicyEditDialog.class)).contains("Two per right answer"));
    }

    /** Creates the policy "Two per right answer" (2 marks a right answer) from the policy list's create link. */
    static void createTwoPerRightAnswer(ProjectViewerActivity activity) {
        // Opens the policy list, then its create link, which shows the marks editor.
        openPolicies(activity).getContentView().findViewById(app.res.IdResIds.createPolicyLink).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        MarksDefEditDialog editor = shown(activity, MarksDefEditDialog.class);
        // The editor's input holds the title, and the add-marks field the marks given for each
        // right answer.
        editor.getInputView().setText("Two per right answer");
        ((EditText) editor.getContentView().findViewById(app.res.IdResIds.addMarksInput)).setText("2");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // create
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Titles in adapter order, for the indexOf and contains checks.
     */
    static List<String> titles(RatingPolicyEditDialog dialog) {
        List<String> titles = new ArrayList<>();
        for (RatingPolicyDefinition policy : dialog.getPolicyAdapter().getItems())
            titles.add(policy.getTitle());
        return titles;
    }

    @Test
    public void aQxtTextOfTwoQuestionsAddsBoth() throws Exception {
        String uri = "file://" + folder.getRoot().getAbsolutePath() + "/quiz.qcm";
        ProjectViewerActivity activity = openQuiz(uri);

        importQxtFirstTime(activity, twoQuestions(folder));
        // 3 is the quiz's own question plus the two from the text; positions 1 and 2 then hold
        // them in text order, after the original at 0.
        waitFor(() -> !activity.isSaving() && Quasatro.read(uri).getQuestionnaire().getQuestionCount() == 3);

        assertEquals("Capital of Italy?", Quasatro.read(uri).getQuestionnaire().getQcm(1).getQuestion().getLabel());
        assertEquals("2 + 2?", Quasatro.read(uri).getQuestionnaire().getQcm(2).getQuestion().getLabel());
    }

    @Test
    public void aQxtTextWithAnIncompleteQuestionShowsItsIssues() throws Exception {
        String uri = "file://" + folder.getRoot().getAbsolutePath() + "/quiz.qcm";
        File text = folder.newFile("questions.txt");
        // The second block, "No answer here?", has no propositions and is the incomplete question.
        Files.write(text.toPath(), "Capital of Italy?\n+ Rome\n- Milan\n\nNo answer here?\n".getBytes(StandardCharsets.UTF_8));
        // The QXT explanation was read on an earlier import: the picker opens directly.
        app.core.AnalyticsProvider.getPreferences().putBoolean("show_qxt_explanation_dialog", true);
        ProjectViewerActivity activity = openQuiz(uri);

        importFile(activity, 1, text);
        // The message is matched by its start, so whatever the dialog adds after the formatted
        // line does not break the check.
        String issuesMessage = activity.getString(R.string.import_issues_message, 1, 2);
        waitFor(() -> shown(activity, CommonDialog.class).getMessageString().startsWith(issuesMessage));
        shown(activity, CommonDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // import the others
        // 2 is the original plus "Capital of Italy?": the incomplete question is not added.
        waitFor(() -> !activity.isSaving() && Quasatro.read(uri).getQuestionnaire().getQuestionCount() == 2);

        assertEquals("Capital of Italy?", Quasatro.read(uri).getQuestionnaire().getQcm(1).getQuestion().getLabel());
    }

    @Test
    public void aCleanQxtImportAddsItsQuestionsWithNoErrorToast() throws Exception {
        String uri = "file://" + folder.getRoot().getAbsolutePath() + "/quiz.qcm";
        // The preference set to true lets importFile pass the file at once, since the picker opens
        // with no explanation.
        app.core.AnalyticsProvider.getPreferences().putBoolean("show_qxt_explanation_dialog", true);
        ProjectViewerActivity activity = openQuiz(uri);

        importFile(activity, 1, twoQuestions(folder));
        waitFor(() -> !activity.isSaving() && Quasatro.read(uri).getQuestionnaire().getQuestionCount() == 3);
        // the import of the text's resources (none) follows the save, in the background
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Idling, a real sleep for the background resource import, then idling again gives that
        // import time to end and post any toast before the check.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // toastShown from another test class tells whether a toast with the unexpected-error text
        // appeared.
        assertFalse(DownloadToOpenActivityTest.toastShown(activity.getString(R.string.message_unexpected_error)));
    }

    @Test
    public void anImportFromAnotherQuizAddsItsQuestions() throws Exception {
        String uri = "file://" + folder.getRoot().getAbsolutePath() + "/quiz.qcm";
        File other = new File(folder.getRoot(), "other.qcm");
        // The source quiz is saved as a second .qcm in the same folder, with two questions that
        // each have one right proposition.
        QcmFile otherQuiz = Quasatro.newQcmFile(Uri.fromFile(other).toString(), null, "other", new QSummary.Config(), new Bundle());
        for (String question : new String[]{"Capital of Italy?", "2 + 2?"}) {
            Qcm qcm = new Qcm(question);
            qcm.addProposition(new Qcm.Proposition("Yes", true));
            otherQuiz.getQuestionnaire().getQcms().add(qcm);
        }
        otherQuiz.save();
        ProjectViewerActivity activity = openQuiz(uri);

        // Choice 0 imports from a quiz and opens the picker at once, so the file is passed
        // directly.
        importFile(activity, 0, other);
        waitFor(() -> !activity.isSaving() && Quasatro.read(uri).getQuestionnaire().getQuestionCount() == 3);

        // Index 2 is the second imported question, after the original and "Capital of Italy?".
        assertEquals("2 + 2?", Quasatro.read(uri).getQuestionnaire().getQcm(2).getQuestion().getLabel());
    }
}
