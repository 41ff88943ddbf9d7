/*
 * Exercises the previewer on quiz packages written to a temporary folder or to external storage.
 * Each test opens it with an ACTION_VIEW intent on the package uri and waits through waitFor until
 * getPackage is non-null. The tests then check the summary card, description switching, opening a
 * password-protected package, the open-project, share and delete menu actions, and a full play
 * run. The release hook resets the shared QRunner after each test, since the play test leaves it
 * prepared and running. waitFor is also imported by other test classes.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import app.dialog.CommonDialog;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QcmFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreviewerActivityTest {
    /**
     * A fresh folder per test keeps package files from leaking between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void release() throws InterruptedException {
        // QRunner.getInstance() hands out one shared runner, so releasing it here stops a run
        // started by one test from being seen by the next.
        QRunner.getInstance().release();
        host.StartUp.settle();
    }

    /**
     * Polls every 20 ms, idling the main looper each time, for up to 10 s of real time; the final
     * assert fails with "timed out" if the condition still does not hold.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Builds an open question with a case-sensitive answer followed by two choice questions, and
     * saves them to typed.qcm. TemporaryFolder.newFile throws if the file already exists, so each
     * test calls this at most once.
     */
    QcmFile typedQuiz() throws Exception {
        Qcm first = new Qcm("The capital of France?");
        first.setType("open");
        Qcm.Proposition paris = new Qcm.Proposition("Paris", true);
        paris.setCaseSensitive(true);
        first.addProposition(paris);
        Qcm second = new Qcm("2 + 2?");
        second.addProposition(new Qcm.Proposition("4", true));
        second.addProposition(new Qcm.Proposition("5", false));
        Qcm third = new Qcm("3 + 3?");
        third.addProposition(new Qcm.Proposition("6", true));
        QcmFile file = Quasatro.newQcmFile("file://" + folder.newFile("typed.qcm").getAbsolutePath(), null, "Typed questions", new QSummary.Config(), null);
        Questionnaire questionnaire = file.getQuestionnaire();
        questionnaire.setQcms(Arrays.asList(first, second, third));
        file.setQuestionnaire(questionnaire);
        file.save();
        return file;
    }

    @Test
    public void theSummaryCardIsShownOnceThePackageIsBound() throws Exception {
        QcmFile file = typedQuiz();
        PreviewerActivity previewer = Robolectric.buildActivity(PreviewerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(file.getUriString()))).setup().get();
        waitFor(() -> previewer.getPackage() != null);

        // isShown is true only when the button and all its ancestors are visible, so it proves the
        // card was revealed after binding.
        assertTrue(previewer.findViewById(resources.Ids.playButton).isShown());
    }

    @Test
    public void switchingToAQuizWithoutDescriptionClearsTheShownDescription() throws Exception {
        QcmFile described = Quasatro.newQcmFile("file://" + folder.newFile("described.qcm").getAbsolutePath(), null, "Capitals", new QSummary.Config(), null);
        described.getSummary().setDescription("All about capitals");
        described.save();
        QcmFile bare = typedQuiz();
        PreviewerActivity previewer = Robolectric.buildActivity(PreviewerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(described.getUriString()))).setup().get();
        waitFor(() -> previewer.getPackage() != null);
        android.widget.TextView description = previewer.findViewById(app.resources.ResIdsBlockF.descriptionText);
        assertEquals("All about capitals", description.getText().toString());

        // createTask loads another package into the same previewer; the wait compares uris because
        // getPackage is already non-null from the first package.
        previewer.createTask(bare.getUriString());
        waitFor(() -> bare.getUriString().equals(previewer.getPackage().getUriString()));

        // A package without a description must reset the text to empty instead of leaving the
        // previous one.
        assertEquals("", description.getText().toString());
    }

    @Test
    public void aPasswordProtectedQuizOpensInThePreviewer() throws Exception {
        QcmFile file = typedQuiz();
        // The user password is saved into the package before it is opened, so the previewer meets
        // it on first read.
        file.getConfig().setUserPassword("user-pass");
        file.save();
        PreviewerActivity previewer = Robolectric.buildActivity(PreviewerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(file.getUriString()))).setup().get();
        waitFor(() -> previewer.getPackage() != null);

        assertTrue(previewer.findViewById(resources.Ids.playButton).isShown());
    }

    @Test
    public void aQuizWithTypedQuestionsOpensInTheProjectEditor() throws Exception {
        QcmFile file = typedQuiz();
        PreviewerActivity previewer = Robolectric.buildActivity(PreviewerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(file.getUriString()))).setup().get();
        waitFor(() -> previewer.getPackage() != null);

        // clickMenuItem fires the item by id without opening the options menu.
        shadowOf(previewer).clickMenuItem(resources.Ids.actionOpenProject);
        waitFor(() -> shadowOf(previewer).peekNextStartedActivity() != null);
        Intent editor = shadowOf(previewer).getNextStartedActivity();
        assertEquals(ProjectViewerActivity.class.getName(), editor.getComponent().getClassName());
        // The editor must receive the package's own uri as its data.
        assertEquals(file.getUriString(), editor.getDataString());
    }

    @Test
    public void aTwoQuestionPackageOpensInThePreviewerAndStartsPlaying() throws Exception {
        Qcm first = new Qcm("2 + 2?");
        first.addProposition(new Qcm.Proposition("4", true));
        first.addProposition(new Qcm.Proposition("5", false));
        Qcm second = new Qcm("The capital of France?");
        second.setType("open");
        second.addProposition(new Qcm.Proposition("Paris", true));
        QcmFile file = Quasatro.newQcmFile("file://" + folder.newFile("two.qcm").getAbsolutePath(), null, "Two questions", new QSummary.Config(), null);
        Questionnaire questionnaire = file.getQuestionnaire();
        questionnaire.setQcms(Arrays.asList(first, second));
        file.setQuestionnaire(questionnaire);
        file.save();

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(file.getUriString()));
        PreviewerActivity previewer = Robolectric.buildActivity(PreviewerActivity.class, view).setup().get();
        waitFor(() -> previewer.getPackage() != null);
        assertEquals("Two questions", previewer.getPackage().getSummary().getTitle());

        previewer.findViewById(resources.Ids.playButton).performClick();
        // Advances the looper clock by 500 ms so a delayed start of the player is dispatched
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent play = shadowOf(previewer).getNextStartedActivity();
        assertNotNull(play);
        // Either player class is accepted, so the check holds whichever one the previewer
        // launches.
        assertTrue(play.getComponent().getClassName().endsWith("ExerciseActivity") || play.getComponent().getClassName().endsWith("QuizActivity"));

        // The player is built from the captured intent, with its class loaded by the name the
        // previewer chose.
        ExerciseActivity player = (ExerciseActivity) Robolectric.buildActivity(
                (Class<? extends ExerciseActivity>) Class.forName(play.getComponent().getClassName()), play).setup().get();
        // The runner prepares in the background; the test waits for both a prepared state and a
        // test manager, then idles 1 s so the run can begin.
        waitFor(() -> QRunner.getInstance().isPrepared() && QRunner.getInstance().getTestManager() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(QRunner.getInstance().isRunning());
        // One page per question: two questions give two pages.
        assertEquals(2, player.getPageCount());
        assertEquals(file.getUriString(), player.getQPackage().getUriString());
        // the application's analytics router logs the start of the run
        waitFor(() -> com.google.firebase.analytics.FirebaseAnalytics.getInstance(player).getEventLog().stream()
                .anyMatch(event -> event.startsWith("event test_started")));
    }

    @Test
    public void shareSendsTheQuizAsAStream() throws Exception {
        // The package lives in the external Download folder, and the share must still hand out a
        // content uri for it.
        File quiz = new File(Environment.getExternalStorageDirectory(), "Download/share.qcm");
        quiz.getParentFile().mkdirs();
        QcmFile file = Quasatro.newQcmFile(Uri.fromFile(quiz).toString(), null, "Shared quiz", new QSummary.Config(), null);
        file.save();
        PreviewerActivity previewer = Robolectric.buildActivity(PreviewerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(file.getUriString()))).setup().get();
        waitFor(() -> previewer.getPackage() != null);

        shadowOf(previewer).clickMenuItem(resources.Ids.actionShare);
        // Idling 1 s lets the notice shown before the first share appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // the notice before the first share, then its Share button
        CommonDialog notice = (CommonDialog) previewer.getSupportFragmentManager().findFragmentByTag("message");
        assertEquals(previewer.getString(com.quasatro.quizzer.core.R.string.firstShareTitle), notice.getTitleView().getText().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The application records the outer intent; it wraps the actual send intent in
        // EXTRA_INTENT, as a chooser does.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.quasatro.qcm", send.getType());
        // Without the read grant flag, the receiving app could not open the content uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // Reading through the content resolver must return exactly the bytes of the file on disk.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(quiz.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void confirmingTheDeletionClosesThePreviewer() throws Exception {
        QcmFile file = typedQuiz();
        // The file path is taken from the uri so the deletion can be checked on disk afterwards.
        File quiz = new File(Uri.parse(file.getUriString()).getPath());
        PreviewerActivity previewer = Robolectric.buildActivity(PreviewerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(file.getUriString()))).setup().get();
        waitFor(() -> previewer.getPackage() != null);

        shadowOf(previewer).clickMenuItem(resources.Ids.actionDelete);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        app.dialogs.PackageDeleteDialog confirm = (app.dialogs.PackageDeleteDialog) previewer.getSupportFragmentManager().findFragmentByTag("QDialog");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the deletion and the finish that the positive button sets off.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(quiz.exists());
        assertTrue("the previewer stayed open on the deleted package", previewer.isFinishing());
    }
}
