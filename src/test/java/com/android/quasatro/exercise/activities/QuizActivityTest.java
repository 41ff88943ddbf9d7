/*
 * Plays quiz packages through QuizActivity, TrainerActivity and ExerciseActivity under
 * Robolectric, then checks pages, timers, scores and intents. Each test first builds a package
 * with createPackage or savedPackage and writes it to a temporary file. start then opens the
 * screen on that file's URI and waits for the shared QRunner singleton to prepare a test manager.
 * pick, type and find reach the page's views by searching its view tree. Two @After methods run
 * after every test: one calls host.StartUp.settle and one releases QRunner, so runner state from
 * one test does not carry into the next.
 */
package com.android.quasatro.exercise.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.os.Looper;

import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.SimpleRatingPolicy;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * The timed quiz played through its screen on a two-question package (which even numbers: 2 and 4
 * of 2, 3, 4; the capital of France), scored by the package's policy: 1 mark per success, 0.5
 * taken per failure, -0.25 for no answer. Also: a protected package played from a screen once its
 * password is typed in the unlock dialog, and an answer panel given one exercise after another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class QuizActivityTest {

    /**
     * Calls host.StartUp.settle after each test; it may throw InterruptedException, so it can
     * block until that start-up work is done.
     */
    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds the two-question package used by most tests. Its rating policy gives 1 mark per
     * success, takes 0.5 per failure and gives -0.25 for no answer. The duration is passed
     * unchanged to the config, and the tests pick it to fit their looper idles, for example 3000
     * against a 5000 ms idle.
     */
    static QcmFile createPackage(File file, long duration) throws Exception {
        Qcm even = new Qcm("Which numbers are even?");
        even.setType("select_each");
        even.addProposition(new Qcm.Proposition("2", true));
        even.addProposition(new Qcm.Proposition("3", false));
        even.addProposition(new Qcm.Proposition("4", true));
        Qcm capital = new Qcm("The capital of France?");
        capital.setType("open");
        capital.addProposition(new Qcm.Proposition("Paris", true));
        QSummary.Config config = new QSummary.Config();
        config.setDuration(duration);
        config.setAutoCorrectionEnable(true);
        config.setRatingPolicyDefinition(new SimpleRatingPolicy.DefinitionBuilder()
                .setMarksToAddPerSuccess(1).setMarksToDeducePerfailure(0.5).setMarksOnNoAnswer(-0.25).build());
        return savedPackage(file, "Basics", config, even, capital);
    }

    /** A new package of these questions, saved in the file. */
    static QcmFile savedPackage(File file, String title, QSummary.Config config, Qcm... questions) throws Exception {
        // The questions are set on the questionnaire and put back on the file before save, so the
        // written file holds them; the package gets no extra bundle (null).
        QcmFile qcmFile = Quasatro.newQcmFile(file.getPath(), null, title, config, null);
        Questionnaire questionnaire = qcmFile.getQuestionnaire();
        questionnaire.setQcms(Arrays.asList(questions));
        qcmFile.setQuestionnaire(questionnaire);
        qcmFile.save();
        return qcmFile;
    }

    /**
     * Opens the given screen with an ACTION_VIEW intent on the package URI. It then polls for up
     * to 10 seconds until QRunner is prepared and has a test manager. Each pass sleeps so
     * background preparation can advance, and drains the main looper so posted work runs. Reaching
     * the deadline throws nothing; the caller's asserts fail instead. A final 1000 ms idle lets
     * delayed UI work settle.
     */
    static <T extends android.app.Activity> ActivityController<T> start(Class<T> type, QcmFile file) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(file.getUriString()));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        long end = System.currentTimeMillis() + 10000;
        while (!(QRunner.getInstance().isPrepared() && QRunner.getInstance().getTestManager() != null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return controller;
    }

    @After
    public void release() {
        // QRunner is a process-wide singleton, so it is released after every test; otherwise the
        // next test's start could see the previous test as still prepared.
        QRunner.getInstance().release();
    }

    @org.junit.Test
    public void startsTheQuizOnItsFirstPage() throws Exception {
        QcmFile file = createPackage(folder.newFile("basics.qcm"), 60000);
        ActivityController<QuizActivity> controller = start(QuizActivity.class, file);
        QuizActivity activity = controller.get();
        assertTrue(QRunner.getInstance().isRunning());
        assertNotNull(activity.getCurrentPage());
        assertEquals(2, activity.getPageCount());
    }

    /**
     * The text size travels only as an intent extra. recreate rebuilds the activity, and the test
     * checks that the theme style still reads 22 after that.
     */
    @org.junit.Test
    public void thePlayerTextSizesStayWhenTheScreenIsRecreated() throws Exception {
        QcmFile file = createPackage(folder.newFile("basics.qcm"), 60000);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(file.getUriString()));
        // the answers' text size as the play flow passes the player settings
        intent.putExtra(com.android.qmaker.exercise.activities.ExerciseActivity.ThemeStyle.KEY_ANSWER_PROPOSALS_TEXT_SIZE, 22f);
        ActivityController<com.android.qmaker.exercise.activities.ExerciseActivity> controller = Robolectric.buildActivity(com.android.qmaker.exercise.activities.ExerciseActivity.class, intent).setup();
        idle(1000);
        controller.recreate();
        idle(1000);
        assertEquals(Float.valueOf(22f), controller.get().getThemeStyle().getAnswerProposalsTextSize());
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Searches depth first, checking the root itself before its children, so the first match in
     * child order wins. It returns null when no view in the tree has the type.
     */
    static <T extends android.view.View> T find(android.view.View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Taps the rows of the current page's proposition list whose label is one of the given. */
    static void pick(com.android.qmaker.exercise.activities.ExerciseActivity activity, String... labels) {
        // Only rows that the RecyclerView has currently attached as children are seen, so a row
        // outside the laid-out range is not tapped. Labels must match the row text exactly.
        androidx.recyclerview.widget.RecyclerView list = find(activity.getCurrentPage().getView(), com.android.quasatro.core.uis.views.PropositionRecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView label = list.getChildAt(i).findViewById(android.R.id.text1);
            if (Arrays.asList(labels).contains(label.getText().toString()))
                list.getChildAt(i).performClick();
        }
    }

    static void type(com.android.qmaker.exercise.activities.ExerciseActivity activity, String text) {
        com.android.quasatro.core.uis.views.AnswerEditText field = find(activity.getCurrentPage().getView(), com.android.quasatro.core.uis.views.AnswerEditText.class);
        field.setText(text);
    }

    /**
     * Traced with the policy: picking 2 and 4 gives 2 successes at 1 mark each, which is 2. Typing
     * "Lyon" for Paris takes 0.5, leaving 1.5 out of 3 marks. The 4000 ms idle gives the page time
     * to move on before the index is checked.
     */
    @org.junit.Test
    public void oneRightAndOneWrongAnswerGiveThePolicyScore() throws Exception {
        QcmFile file = createPackage(folder.newFile("basics.qcm"), 60000);
        QuizActivity activity = start(QuizActivity.class, file).get();
        pick(activity, "2", "4");
        activity.getNextButton().performClick();
        idle(4000);
        assertEquals(1, activity.getCurrentPageIndex());
        type(activity, "Lyon");
        activity.getNextButton().performClick();
        idle(2000);

        Test test = QRunner.getInstance().getTestManager().getCurrentTest();
        assertEquals(Test.STATE_RATED, test.state);
        // 2 successes of 1 mark, then one wrong answer deducing 0.5, out of 3 marks
        assertEquals(1.5, test.getRating().getReachedMarks(), 1e-9);
        android.app.AlertDialog score = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(score);
        assertTrue(shadowOf(score).getMessage().toString(), shadowOf(score).getMessage().toString().contains("1.5/3"));
    }

    /**
     * Traced: "paris" is accepted for the case-insensitive "Paris" and counts 1 success. "lyon" is
     * rejected by the case-sensitive "Lyon" and counts 0. The package keeps a default config, so
     * only the proposition flag differs between the two questions.
     */
    @org.junit.Test
    public void anOpenAnswerIsCheckedCaseInsensitivelyUnlessThePackageSaysOtherwise() throws Exception {
        Qcm capital = new Qcm("The capital of France?");
        capital.setType("open");
        capital.addProposition(new Qcm.Proposition("Paris", true));
        Qcm city = new Qcm("The city of the Gones?");
        city.setType("open");
        Qcm.Proposition lyon = new Qcm.Proposition("Lyon", true);
        lyon.setCaseSensitive(true);
        city.addProposition(lyon);
        QcmFile file = savedPackage(folder.newFile("cities.qcm"), "Cities", new QSummary.Config(), capital, city);

        QuizActivity activity = start(QuizActivity.class, file).get();
        type(activity, "paris");
        activity.getNextButton().performClick();
        idle(4000);
        assertEquals(1, activity.getCurrentPageIndex());
        type(activity, "lyon");
        activity.getNextButton().performClick();
        idle(2000);

        Test test = QRunner.getInstance().getTestManager().getCurrentTest();
        assertEquals(1, test.getExerciseRating(0, false).getSuccessCount());
        assertEquals(0, test.getExerciseRating(1, false).getSuccessCount());
    }

    /**
     * The 3000 ms duration is shorter than the 5000 ms idle, so the quiz runs out of time with no
     * answer given. The test then checks that the test is rated and the runner has stopped.
     */
    @org.junit.Test
    public void theQuizEndsWhenItsTimeIsOut() throws Exception {
        QcmFile file = createPackage(folder.newFile("basics.qcm"), 3000);
        QuizActivity activity = start(QuizActivity.class, file).get();
        Test test = QRunner.getInstance().getTestManager().getCurrentTest();
        idle(5000);
        assertEquals(Test.STATE_RATED, test.state);
        assertEquals(6, activity.getPlayState());
        assertTrue(!QRunner.getInstance().isRunning());
    }

    /**
     * Traced: 120000 ms is 02:00 given to the first question. After about 5 s the timer reads
     * about 01:55, so it starts with "01:5" while the quiz is still on page 0.
     */
    @org.junit.Test
    public void withoutAPerSessionCountEachQuestionGetsTheWholeDuration() throws Exception {
        // the previewer announces "Time per question 02:00" for this quiz
        QcmFile file = createPackage(folder.newFile("basics.qcm"), 120000);
        QuizActivity activity = start(QuizActivity.class, file).get();
        idle(5000);
        android.widget.TextView timer = activity.getSupportActionBar().getCustomView().findViewById(app.res2.IdRes.quasatro_timer);
        assertTrue(timer.getText().toString(), timer.getText().toString().startsWith("01:5"));
        assertEquals(0, activity.getCurrentPageIndex());
    }

    /**
     * Pressing next with nothing picked still marks exercise 0 as treated, and it is rated with
     * the policy's no-answer mark of -0.25.
     */
    @org.junit.Test
    public void anExerciseSubmittedWithoutAnswerGetsTheEmptyAnswerMarks() throws Exception {
        QcmFile file = createPackage(folder.newFile("basics.qcm"), 60000);
        QuizActivity activity = start(QuizActivity.class, file).get();
        activity.getNextButton().performClick();
        idle(4000);
        assertEquals(1, activity.getCurrentPageIndex());
        Test test = QRunner.getInstance().getTestManager().getCurrentTest();
        assertTrue(test.getExercise(0).isTreated());
        assertEquals(-0.25, test.getExerciseRating(0, false).getReachedMarks(), 1e-9);
    }

    /**
     * The trainer's action button works in two steps. The first tap shows the correction and stays
     * on page 0; the second tap moves to page 1. The mastery label is then checked for 2/2.
     */
    @org.junit.Test
    public void theTrainerShowsItsFeedback() throws Exception {
        QcmFile file = createPackage(folder.newFile("basics.qcm"), 60000);
        TrainerActivity activity = start(TrainerActivity.class, file).get();
        pick(activity, "2", "4");
        activity.getActionButton().performClick();
        idle(1000);
        // the answer is judged on the spot: its correction is shown, the trainer waits
        assertTrue(((app.exercise.ui.ExerciseFragment) activity.getCurrentPage()).isCorrectionMode());
        assertEquals(0, activity.getCurrentPageIndex());
        activity.getActionButton().performClick();
        idle(1000);
        assertEquals(1, activity.getCurrentPageIndex());
        android.widget.TextView mastery = activity.findViewById(app.res2.IdRes.quasatro_mastery_score);
        assertEquals("Mastering score 2/2", mastery.getText().toString());
    }

    /**
     * The password is set on the config of a package that was already saved, so the file is saved
     * a second time to keep it. A bare AppCompatActivity hosts the unlock dialog, which is found
     * by its fragment tag.
     */
    @org.junit.Test
    public void aProtectedPackageUnlockedInThePasswordDialogStartsWithoutThePasswordAsPlayerName() throws Exception {
        QcmFile file = createPackage(folder.newFile("locked.qcm"), 60000);
        file.getConfig().setUserPassword("user-pass");
        file.save();
        androidx.appcompat.app.AppCompatActivity screen = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();

        // as the package list plays a package: no player name is given
        app.analytics.QcmFileActions.playPackage(screen, Quasatro.read(file.getUriString()), "qcm_file_page");
        idle(500);
        app.dialog.InputDialog unlock = (app.dialog.InputDialog) screen.getSupportFragmentManager().findFragmentByTag("unlock_password_dialog");
        unlock.getInputView().setText("user-pass");
        unlock.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);

        // The started intent points at the package URI. It has no readerName extra, so the typed
        // password is not passed on as the player name.
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertNotNull(play);
        assertEquals(file.getUriString(), play.getDataString());
        assertNull(play.getStringExtra("readerName"));
    }

    /**
     * The first answer "4" is a number and the second, "Paris", is text. The same panel is given
     * both exercises in turn, so the check shows that the input type follows each new exercise.
     */
    @org.junit.Test
    public void anInputPanelGivenATextExerciseAfterANumericOneTakesText() throws Exception {
        Qcm sum = new Qcm("2 + 2?");
        sum.setType("open");
        sum.addProposition(new Qcm.Proposition("4", true));
        Qcm capital = new Qcm("The capital of France?");
        capital.setType("open");
        capital.addProposition(new Qcm.Proposition("Paris", true));
        QcmFile file = savedPackage(folder.newFile("mixed.qcm"), "Mixed", new QSummary.Config(), sum, capital);
        QuizActivity activity = start(QuizActivity.class, file).get();
        Test test = QRunner.getInstance().getTestManager().getCurrentTest();

        // the panel as the exercise page builds it for an open question, with its own keyboard
        com.android.quasatro.core.uis.views.ExerciseInputPanel panel = new com.android.quasatro.core.uis.views.ExerciseInputPanel(activity);
        panel.setEmbeddedKeyboardEnable(true);
        panel.setExercise(test.getExercise(0));
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so flags added to the input type
        // do not affect the comparison.
        assertEquals(InputType.TYPE_CLASS_NUMBER, panel.getInputType() & InputType.TYPE_MASK_CLASS);
        panel.setExercise(test.getExercise(1));
        assertNotEquals(InputType.TYPE_CLASS_NUMBER, panel.getInputType() & InputType.TYPE_MASK_CLASS);
    }
}
