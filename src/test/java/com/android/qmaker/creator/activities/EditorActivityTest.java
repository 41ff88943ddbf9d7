/*
 * Drives EditorActivity under Robolectric on a package created in a temporary folder. Each test
 * opens the editor with open, acts on the current page or its menus, saves with action_save and
 * reads the file back from disk to check what was written. Work done off the main thread is
 * awaited with waitFor. Premium behaviour is either waited out with startBehindTheGates or
 * replaced by an Analytics listener. On the editor's event, that listener installs a refusing
 * callback or validator on the selector or dialog it receives, and it is unsubscribed right after.
 */
package com.android.qmaker.creator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;
import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.TrialManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.dialog.CommonDialog;
import app.dialog.UrlDialog;
import app.dialogs2.EntityMediaDialog;
import app.dialogs2.ProposalSettingsDialog;
import app.events.Analytics;
import app.qcm.editor.QcmEditorFragment;
import app.selector.QcmTypeSelector;

/**
 * The editor's jobs: write questions into a new package and save them, the unsaved-changes prompt
 * when leaving, the refusal of a question without its text, the dashboard drawer (moving and
 * removing a question) and the comment dialog with its image link.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Checks the condition up to 500 times, idling the main looper and then sleeping 10 ms per
     * round, about five seconds in all. A last idle flushes work posted on the final round, and
     * the helper fails the test with "timed out" if the condition still does not hold.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The last fragment of that type the editor holds, or null. */
    static <T> T shown(EditorActivity activity, Class<T> type) {
        // The whole fragment list is scanned without stopping at a match, so when several
        // fragments of the type are present the last one listed wins.
        T found = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                found = type.cast(fragment);
        return found;
    }

    static String newPackage(File dir, boolean withQuestions) throws Exception {
        // Every package gets the fixed name quiz.qcm inside the given folder, so each test's
        // TemporaryFolder root holds a single package file.
        String uri = "file://" + dir.getAbsolutePath() + "/quiz.qcm";
        QcmFile file = Quasatro.newQcmFile(uri, null, "quiz", new QSummary.Config(), new Bundle());
        // Only this branch calls save on the file; with false the package is returned holding no
        // questions.
        if (withQuestions) {
            Qcm qcm = new Qcm("Capital of France?");
            qcm.addProposition(new Qcm.Proposition("Paris", true));
            qcm.addProposition(new Qcm.Proposition("Lyon", false));
            file.getQuestionnaire().getQcms().add(qcm);
            file.save();
        }
        return uri;
    }

    /**
     * Lets the premium gates get ready and stop watching for a new editor (4 s), so that an editor
     * started afterwards, directly, begins behind them.
     */
    static void startBehindTheGates() throws InterruptedException {
        // Runs at most 100 rounds, each idling 200 ms of looper time and sleeping 10 ms of real
        // time. It stops waiting after that even if a manager never reports ready.
        for (int i = 0; i < 100 && !(BillingManager.isReady() && LicenceManager.isReady() && TrialManager.isReady()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    static EditorActivity open(String uri) throws Exception {
        // The package uri is passed as the intent's data, the same form EditorLaunchTest sees in
        // the editor launches it checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).setData(Uri.parse(uri));
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        // setup only brings the activity to resumed. The helper therefore waits until there is at
        // least one page, a current page and a view for it before returning.
        waitFor(() -> activity.getPageCount() > 0 && activity.getCurrentPage() != null && activity.getCurrentPage().getView() != null);
        return activity;
    }

    /**
     * Each answer's first character sets its truth, with '+' for correct and anything else for
     * wrong, and is then dropped from the text: "+Paris" becomes a checked row reading Paris.
     */
    static void type(QcmEditorFragment page, String question, String... answers) {
        page.getQuestionInput().setText(question);
        ViewGroup rows = (ViewGroup) page.findView(R.id.propositionContainer);
        for (String answer : answers) {
            page.addProposition();
            // The row for the proposition just added is expected to be the last child of
            // propositionContainer, so its input and checkbox are the ones filled.
            ViewGroup row = (ViewGroup) rows.getChildAt(rows.getChildCount() - 1);
            ((EditText) row.findViewById(android.R.id.input)).setText(answer.substring(1));
            ((CheckBox) row.findViewById(android.R.id.checkbox)).setChecked(answer.startsWith("+"));
        }
    }

    @Test
    public void newQuestionnaireWithTwoQuestionsIsSavedInThePackage() throws Exception {
        String uri = newPackage(folder.getRoot(), false);
        EditorActivity activity = open(uri);

        type(activity.getCurrentPage(), "Capital of France?", "+Paris", "-Lyon");
        // next(null) moves on to a new page; the wait below needs position 1 with its view created
        // before typing into it.
        activity.next(null);
        waitFor(() -> activity.getCurrentPosition() == 1 && activity.getCurrentPage() != null && activity.getCurrentPage().getView() != null);
        type(activity.getCurrentPage(), "2 + 2?", "-3", "+4");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Saving is complete once hasUnsavedChanges turns false, so the file is read only after
        // that.
        waitFor(() -> !activity.hasUnsavedChanges());

        Questionnaire read = Quasatro.read(uri).getQuestionnaire();
        assertEquals(2, read.getQuestionCount());
        assertEquals("Capital of France?", read.getQcm(0).getQuestion().getLabel());
        assertEquals("Paris", read.getQcm(0).getProposition(0).getLabel());
        assertTrue(read.getQcm(0).getProposition(0).getTruth());
        assertFalse(read.getQcm(0).getProposition(1).getTruth());
        assertEquals("2 + 2?", read.getQcm(1).getQuestion().getLabel());
        assertTrue(read.getQcm(1).getProposition(1).getTruth());
    }

    @Test
    public void changingAPropositionPromptsForUnsavedChangesOnBack() throws Exception {
        EditorActivity activity = open(newPackage(folder.getRoot(), true));
        assertFalse(activity.hasUnsavedChanges());

        // In a package built with questions, child 1 of the container is the second proposition,
        // the wrong answer Lyon.
        ViewGroup rows = (ViewGroup) activity.getCurrentPage().findView(R.id.propositionContainer);
        ((EditText) rows.getChildAt(1).findViewById(android.R.id.input)).setText("Marseille");
        assertTrue(activity.hasUnsavedChanges());

        activity.onBackPressed();
        // 100 ms of looper time lets the quit prompt appear as the fragment tagged QDialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        CommonDialog prompt = (CommonDialog) activity.getSupportFragmentManager().findFragmentByTag("QDialog");
        assertNotNull(prompt);
        assertEquals(activity.getString(R.string.message_quit_unsaved_changes), prompt.getMessageString());
        // The prompt holds the back press, so the activity must not be finishing while it waits
        // for an answer.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theTypePickedInTheTypePopupIsSaved() throws Exception {
        String uri = newPackage(folder.getRoot(), true);
        EditorActivity activity = open(uri);
        // An editor started directly has no premium session: a listener in its place refuses
        // "put_in_order", as the gate does when it answers with its offer.
        Analytics.EventListener gate = (event, args) -> {
            ((QcmTypeSelector) args.getVariable(0)).setItemClickCallback((v, type, position) -> "put_in_order".equals(type), 0);
            return false;
        };
        Analytics.getInstance().subscribe(gate, "open_qcm_type_selector");
        // The listener only has to act while the popup is being built, so it is unsubscribed right
        // after showQcmTypePopup returns.
        PopupWindow popup = activity.getCurrentPage().showQcmTypePopup().first;
        Analytics.getInstance().unsubscribe(gate);
        ViewGroup items = (ViewGroup) popup.getContentView();
        items.getChildAt(5).performClick(); // "put_in_order", refused
        // A refused type leaves the popup open and the page unchanged.
        assertTrue(popup.isShowing());
        assertFalse(activity.hasUnsavedChanges());
        items.getChildAt(3).performClick(); // "open"
        assertFalse(popup.isShowing());
        assertEquals(activity.getString(R.string.type_label_open), ((TextView) activity.getCurrentPage().findView(R.id.qcm_type_view_id)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor(() -> !activity.hasUnsavedChanges());

        assertEquals("open", Quasatro.read(uri).getQuestionnaire().getQcm(0).getType());
    }

    @Test
    public void caseSensitivitySetInTheOptionsSheetIsSaved() throws Exception {
        String uri = newPackage(folder.getRoot(), true);
        EditorActivity activity = open(uri);
        // The type is set on the page's Qcm directly, without going through the type popup.
        activity.getCurrentPage().getQcm().setType("open");
        // In place of the premium gate: a validator that refuses every max-propositions change.
        Analytics.EventListener gate = (event, args) -> {
            ((ProposalSettingsDialog) args.getVariable(0)).addValidator((qcm, key, value) -> "proposal_max_answer".equals(key), 0);
            return false;
        };
        Analytics.getInstance().subscribe(gate, "open_options_editor");
        activity.getCurrentPage().findView(R.id.qcm_options_view_id).performClick();
        Analytics.getInstance().unsubscribe(gate);
        ProposalSettingsDialog sheet = (ProposalSettingsDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.max_propositions_increment).performClick(); // refused
        sheet.findViewById(R.id.case_sensitive_toggle).performClick(); // off -> on
        sheet.dismiss();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor(() -> !activity.hasUnsavedChanges());

        Qcm read = Quasatro.read(uri).getQuestionnaire().getQcm(0);
        assertTrue(read.isCaseSensitive());
        // The refused increment leaves the maximum at 0, its value in the package as created.
        assertEquals(0, read.getMaxPropositionPerExercise());
    }

    @Test
    public void theOptionsSheetOfAnOrderQuestionDescribesItsType() throws Exception {
        EditorActivity activity = open(newPackage(folder.getRoot(), true));
        activity.getCurrentPage().getQcm().setType("put_in_order");
        activity.getCurrentPage().findView(R.id.qcm_options_view_id).performClick();
        ProposalSettingsDialog sheet = (ProposalSettingsDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The sheet's type_info_text must join the type_info_title string, a space, a colon, a
        // line break and the put_in_order hint.
        assertEquals(activity.getString(R.string.type_info_title) + " :\n" + activity.getString(R.string.type_hint_put_in_order),
                ((TextView) sheet.findViewById(R.id.type_info_text)).getText().toString());
    }

    @Test
    public void aQuestionWithoutTextIsRefused() throws Exception {
        EditorActivity activity = open(newPackage(folder.getRoot(), false));
        QcmEditorFragment page = activity.getCurrentPage();
        // The question text is empty but a correct proposition is given, so only the missing text
        // can cause the refusal.
        type(page, "", "+Paris");

        activity.next(null);
        shadowOf(Looper.getMainLooper()).idle();

        // The refusal shows as the editor staying at position 0, the page left unvalidated and an
        // error on the question input.
        assertEquals(0, activity.getCurrentPosition());
        assertFalse(page.isValidated());
        assertNotNull(page.getQuestionInput().getError());
    }

    /** A package of three questions: "Capital of France?", "2 + 2?" and "Largest ocean?". */
    static String threeQuestions(File dir) throws Exception {
        String uri = newPackage(dir, true);
        QcmFile file = Quasatro.read(uri);
        // Two more questions, each with one correct proposition, follow the one from newPackage,
        // giving three in this saved order.
        for (String label : new String[]{"2 + 2?", "Largest ocean?"}) {
            Qcm qcm = new Qcm(label);
            qcm.addProposition(new Qcm.Proposition("Right", true));
            file.getQuestionnaire().getQcms().add(qcm);
        }
        file.save();
        return uri;
    }

    /** Opens the dashboard drawer and drags its first question onto the second; returns its rows. */
    static RecyclerView dragFirstOntoSecond(EditorActivity activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.action_dashboard);
        // The drawer counts as open once the activity reports searchable content and the search
        // item is visible; its RecyclerView must then show one row per question.
        waitFor(() -> activity.hasSearchableContent() && activity.getMenu().findItem(R.id.action_search).isVisible());
        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        waitFor(() -> rows.getChildCount() == 3);

        // A long press on the first question, then a drag onto the second.
        View first = rows.getChildAt(0), second = rows.getChildAt(1);
        // The long click starts the drag. The DOWN, MOVE and UP events share one timestamp and run
        // from the first row's centre to the second row's centre.
        first.performLongClick();
        long time = SystemClock.uptimeMillis();
        // x is the first row's horizontal centre, and from and to are the two rows' vertical
        // centres in the RecyclerView's coordinates, because getTop is measured from the parent.
        float x = first.getWidth() / 2f, from = first.getTop() + first.getHeight() / 2f, to = second.getTop() + second.getHeight() / 2f;
        rows.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, from, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, to, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, to, 0));
        return rows;
    }

    @Test
    public void theDrawerMovesAQuestionAndJumpsToIt() throws Exception {
        String uri = threeQuestions(folder.getRoot());
        startBehindTheGates();
        EditorActivity activity = open(uri);
        // After the drag, row 1 holds the moved question, and clicking it must take the editor to
        // page 1, where that question now sits.
        dragFirstOntoSecond(activity).getChildAt(1).performClick();
        waitFor(() -> activity.getCurrentPosition() == 1 && activity.getCurrentPage() != null);
        assertEquals("Capital of France?", activity.getCurrentPage().getQcm().getQuestion().getLabel());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor(() -> !activity.hasUnsavedChanges());

        Questionnaire read = Quasatro.read(uri).getQuestionnaire();
        // The saved order shows the first two questions swapped and the third left where it was.
        assertEquals("2 + 2?", read.getQcm(0).getQuestion().getLabel());
        assertEquals("Capital of France?", read.getQcm(1).getQuestion().getLabel());
        assertEquals("Largest ocean?", read.getQcm(2).getQuestion().getLabel());
    }

    @Test
    public void removingAQuestionFromTheDrawerLeavesOneRowPerQuestion() throws Exception {
        startBehindTheGates();
        EditorActivity activity = open(threeQuestions(folder.getRoot()));
        shadowOf(activity).clickMenuItem(R.id.action_dashboard);
        waitFor(() -> activity.hasSearchableContent() && activity.getMenu().findItem(R.id.action_search).isVisible());
        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        waitFor(() -> rows.getChildCount() == 3);

        // The first row's menu, then "Remove": the editor removes the page itself (with an undo).
        int pages = activity.getPageCount();
        rows.getChildAt(0).findViewById(R.id.item_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_remove, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // One page fewer, two drawer items and two visible rows must all agree after the removal.
        assertEquals(pages - 1, activity.getPageCount());
        assertEquals(2, activity.getDashBoard().getItems().size());
        assertEquals("rows shown", 2, rows.getChildCount());
        // The remaining rows keep the order of the two questions that stayed, read from each row's
        // text2 view.
        assertEquals("2 + 2?", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        assertEquals("Largest ocean?", ((TextView) rows.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void aCommentWrittenInItsDialogIsSaved() throws Exception {
        String uri = newPackage(folder.getRoot(), true);
        startBehindTheGates();
        EditorActivity activity = open(uri);
        activity.getCurrentPage().findView(R.id.comment_button).performClick();
        // The dialog fills its views 50 ms after it is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // shown returns the last EntityMediaDialog among the activity's fragments, which is the
        // comment dialog just opened.
        CommonDialog dialog = shown(activity, EntityMediaDialog.class);
        dialog.getInputView().setText("Paris has been the capital since 987.");
        // The positive button applies the typed text to the page's comment view, which is then
        // saved with the page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paris has been the capital since 987.", ((TextView) activity.getCurrentPage().findView(R.id.commentView)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor(() -> !activity.hasUnsavedChanges());

        assertEquals("Paris has been the capital since 987.", Quasatro.read(uri).getQuestionnaire().getQcm(0).getFirstComment().getLabel());
    }

    @Test
    public void anInvalidImageLinkOfTheCommentIsRefused() throws Exception {
        String uri = newPackage(folder.getRoot(), true);
        startBehindTheGates();
        EditorActivity activity = open(uri);
        Qcm.Comment comment = new Qcm.Comment("See the map.");
        comment.setImageUri("http//maps.example/france.png"); // the colon is missing
        // The comment is added to the page's Qcm directly, so the dialog opens with an image link
        // already set.
        activity.getCurrentPage().getQcm().addComment(comment);
        activity.getCurrentPage().findView(R.id.comment_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        EntityMediaDialog media = shown(activity, EntityMediaDialog.class);

        media.getContentView().findViewById(R.id.image_button).performClick();
        // Choosing the link action from the image button's popup opens a UrlDialog filled with the
        // comment's current link.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_link_images, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        UrlDialog link = shown(activity, UrlDialog.class);
        assertEquals("http//maps.example/france.png", link.getInputView().getText().toString());
        // Confirming the malformed link must leave the link dialog open with an error on its
        // input.
        link.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue("the invalid link was accepted", link.isDialogShowing());
        assertNotNull(link.getInputView().getError());
        // the link's callback would bring the comment dialog back
        assertFalse(media.isDialogShowing());
    }
}
