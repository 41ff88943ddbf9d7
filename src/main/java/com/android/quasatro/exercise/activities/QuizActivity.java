/*
 * Runs a timed quiz on the shared exercise screen: it loads the quiz package through the runner's
 * default URI decoder, derives a time budget per exercise, and moves a counter by 1000 ms on each
 * runner tick, showing it in the toolbar and a progress bar. When an answer is auto-submitted or
 * its time runs out, submitExerciseTime records the time spent, locks the page, schedules the move
 * on and pauses the test manager. The swipe countdown or a delayed timeoutRunnable on quizHandler
 * later resumes the test and scrolls to the next page, or finishes the test on the last one.
 * QuizTouchController follows runner and countdown states to show a touch layer while paused,
 * where a quick leftward drag moves on. QuizSettings carries the quiz options through bundles and
 * parcels.
 */
package com.android.quasatro.exercise.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.util.Pair;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.RatingPolicy;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Rating;
import com.quasatro.core.utils.UriKeyPair;
import com.quasatro.quizzer.core.entities.Quiz;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import utils.NumberUtils;
import utils.StringUtils;
import app.utils.ViewUtils;

import app.res2.AnimRes;
import app.res2.DrawableRes;
import app.res2.IdRes;
import app.res2.IntegerRes;
import app.res2.StringRes;
import adapters.ExercisePagerAdapter;
import adapters.TestPageAdapter;
import paging.Actions;
import app.exercise.ui.QuizPageFragment;
import swipe.SwipeController;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.quasatro.core.utils.ToolKits;

public class QuizActivity extends ExerciseActivity {

    /**
     * Shows what is left of the current exercise's budget; its max is allowedTime, so progress is
     * in milliseconds. It may be null if the layout lacks the view, and several callers check for
     * that.
     */
    ProgressBar progressBar;
    /**
     * Built in initTest, before the base set-up runs, and released in onDestroy.
     */
    QuizTouchController touchController;
    /**
     * Set only by setupSwipeController, hence the null checks around it.
     */
    SwipeController swipeController;
    /**
     * allowedTime is the budget per exercise in ms: -1 for infinite tests from onTestStart, 0 when
     * none can be derived. For timed tests elapsedTime holds the time left and falls by 1000 per
     * tick from allowedTime; for untimed ones it counts up from 0. submitExerciseTime turns it
     * back into time spent.
     */
    long allowedTime = 0, elapsedTime = 0;
    /**
     * Left by updateNavigation and run once, then cleared, by navigateNext, so the toolbar score
     * catches up with an answer only when the user leaves its page.
     */
    Runnable pendingRatingUpdate;
    /**
     * The score shown in the toolbar; updateRating replaces it with the test's own rating each
     * time it scores.
     */
    Rating rating;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread constructing
     * the activity; timeoutRunnable and tickRunnable both go through it, and clearPendingActions
     * empties it.
     */
    final Handler quizHandler = new Handler();
    /**
     * False while a test runs, true after refresh; it switches the menu items, the drawer lock and
     * the home button between the two modes.
     */
    boolean reviewMode = false;
    /**
     * True when the questionnaire's correction mode is 0; the swipe listener then restarts the
     * countdown at state 2.
     */
    boolean showCorrection = true;

    /**
     * Ends the pause that follows a submitted exercise. It runs from the swipe listener at state
     * 4, from goNextPage when the test is paused, and as a delayed post from goNextPage and
     * updateTimerState.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // With no test manager nothing is resumed and the page stays where it is.
            TestManager q = getTestManager();
            if (q == null)
                return;

            q.resume();
            // Restarts the countdown for the next exercise at the allowed time.
            // Without a positive limit it restarts at zero, because untimed tests count up.
            elapsedTime = allowedTime > 0 ? allowedTime : 0;
            // The tick is posted on quizHandler, so a later clearPendingActions or
            // removeCallbacksAndMessages drops it along with any timeout.
            quizHandler.postDelayed(tickRunnable, 100);

            // getCount() - 1 is the final index: with 10 pages, index 9 finishes the test instead
            // of scrolling past the end.
            if (viewPager.getCurrentItem() >= pagerAdapter.getCount() - 1) {
                q.finishCurrentTest();
            }
            else
                pageScroller.next();
        }
    };
    /**
     * Forwards one tick to the countdown; the null check covers the time before
     * setupSwipeController has built it.
     */
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (swipeController != null)
                swipeController.tick();
        }
    };

    // Reacts to the state changes of the swipe countdown shown between exercises.
    private final SwipeController.Listener swipeListener = new SwipeController.Listener() {
        // showFeedback gates the state-1 toast and is turned off by state 6. wasActive records
        // that the countdown ran (states 0, 5 and 4) and is cleared at state 2, so state 6 only
        // toasts after a countdown has run.
        boolean showFeedback = true;
        boolean wasActive = false;

        // Picks the complete or incomplete message; the toast is given 800 ms.
        private void showFeedbackToast(boolean complete) {
            ToastUtils.showFromResource(QuizActivity.this, complete ? StringRes.quasatro_message_complete : StringRes.quasatro_message_incomplete, 800);
        }

        // Used for the delayed toast so it is dropped while a drag is under way on the touch
        // layer; isMoving reports the controller's touching flag.
        private void runIfNotMoving(Runnable runnable) {
            if (!touchController.isMoving())
                runnable.run();
        }

        // Each case below reacts to one numeric state of the countdown and returns; unlisted
        // states do nothing beyond the cancel at the top.
        @Override
        public void onStateChanged(int state) {
            // A toast still queued on the touch controller's handler from an earlier state change
            // is dropped first, so only the latest state's feedback can appear.
            if (touchController != null)
                touchController.cancelPending();

            switch (state) {
                // States 0 and 5 mark the countdown as having run and move the controller to state
                // 4.
                case 0:
                case 5:
                    wasActive = true;
                    swipeController.setState(4);
                    return;
                case 1:
                    // State 1 cancels a queued timeoutRunnable so the quiz stays on the page.
                    // complete is true only when the countdown used its full duration, e.g.
                    // elapsed 2350 of 2350.
                    quizHandler.removeCallbacks(timeoutRunnable);
                    if (showFeedback) {
                        boolean complete = swipeController != null && swipeController.getElapsed() >= swipeController.getDuration();
                        ToastUtils.cancelAll();
                        Runnable runnable = () -> showFeedbackToast(complete);
                        if (touchController == null) {
                            runnable.run();
                            return;
                        }
                        // Posted 100 ms later on the touch controller's handler, so a drag that
                        // starts at once suppresses it and the next state change's cancelPending
                        // removes it.
                        touchController.postDelayed(() -> runIfNotMoving(runnable), 100);
                    }
                    return;
                case 2:
                    // State 2 resets both flags; with correction mode 0 the countdown is put back
                    // to state 0 instead of staying where it is.
                    showFeedback = true;
                    wasActive = false;
                    if (swipeController != null && showCorrection)
                        swipeController.setState(0);
                    return;
                case 4:
                    // State 4 refills the progress bar to the full budget and runs timeoutRunnable
                    // at once, which resumes the test and leaves the page.
                    showFeedback = true;
                    wasActive = true;
                    if (progressBar != null)
                        progressBar.setProgress((int) allowedTime);
                    timeoutRunnable.run();
                    return;
                case 6:
                    // State 6 toasts completion only if the countdown has run since the last state
                    // 2, then silences the state-1 toast until the next state 2 or 4 and stops the
                    // controller.
                    if (wasActive)
                        ToastUtils.makeToastFromResource(QuizActivity.this, StringRes.quasatro_message_complete, Toast.LENGTH_SHORT).show();
                    showFeedback = false;
                    swipeController.stop();
                    return;
                default:
            }
        }
    };

    @Override
    protected ExerciseSettings createSettings(Bundle extras) {
        // The quiz keys are read on top of the base settings; QuizSettings.fromBundle holds their
        // defaults.
        return QuizSettings.fromBundle(extras);
    }

    /**
     * The URI key pair is decoded to raw content by the runner's default decoder and Quiz.from
     * builds the package from it; every decoding or crypto exception reaches the caller unchanged.
     */
    private static QPackage loadQuiz(UriKeyPair uriKeyPair) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, decoding.DecodeException {
        return Quiz.from(QRunner.DEFAULT_URI_DECODER.decode(uriKeyPair));
    }

    @Override
    protected Decoder createDecoder() {
        // The decoder is only ever fed UriKeyPair values here; any other argument type throws
        // ClassCastException at the cast.
        return uriKeyPair -> loadQuiz((UriKeyPair) uriKeyPair);
    }

    @Override
    protected void clearPendingActions() {
        // Drops every pending timeout and tick on quizHandler. The touch controller's handler is
        // separate and unaffected.
        quizHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Sets up a new test: the budget is -1 for infinite tests and otherwise comes from
     * computeTimePerExercise, is stored in the test's extras under timePerExercise and seeds both
     * allowedTime and the counter. It leaves review mode, shows the score at 0, shows the full
     * progress bar for timed tests and the running controls, and returns false.
     */
    @Override
    public boolean onTestStart(QPackage paper, Test test) {
        QuizSettings settings = getSettings();

        long timePerExercise;
        if (test.isInfinite())
            timePerExercise = -1;
        else
            timePerExercise = computeTimePerExercise(paper);

        test.putExtra("timePerExercise", timePerExercise);
        allowedTime = timePerExercise;
        // A negative budget starts the counter at 0 so onRunnerTimeTick counts up; a budget of
        // 30000 starts the countdown at 30000.
        elapsedTime = timePerExercise >= 0 ? timePerExercise : 0;
        reviewMode = false;
        // A working copy of the test's rating until updateRating swaps in the test's own.
        rating = test.getRating().buildUpon();
        showCorrection = test.getQuestionnaire().getConfig().getShowCorrectionMode() == 0;

        // With auto swipe the next button is hidden, since the countdown or the timeout moves the
        // quiz on.
        getNextButton().setVisibility(settings.isAutoSwipeEnabled() ? View.INVISIBLE : View.VISIBLE);
        supportInvalidateOptionsMenu();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // During a run the up arrow is hidden and the home icon shown; refresh reverses both
            // for review.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        updateRating(test, 0);

        // Max and progress are both the budget, so the bar starts full; the int casts hold budgets
        // up to Integer.MAX_VALUE ms.
        if (!test.isInfinite() && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax((int) timePerExercise);
            progressBar.setProgress((int) timePerExercise);
            if (actionBar != null)
                actionBar.setElevation(0);
        }
        showRunningView();
        return false;
    }

    @Override
    protected void applyTheme(ThemeStyle displaySettings) {
        // The base theme is applied first; the quiz background view is only painted when the style
        // sets a colour and the layout has that view.
        super.applyTheme(displaySettings);
        if (displaySettings.getBackgroundColor() != null) {
            View background = findViewById(IdRes.quasatro_content_background);
            if (background != null)
                background.setBackgroundColor(displaySettings.getBackgroundColor());
        }
    }

    @Override
    protected ExercisePagerAdapter createPagerAdapter() {
        // The adapter is built from the current test, so the test manager must already hold one
        // when the pager is created.
        return new TestPageAdapter(getTestManager().getCurrentTest(), getSupportFragmentManager());
    }

    /**
     * Chooses how to move on from the test manager's state: outside a running test the base paging
     * applies; while paused after a submission, timeoutRunnable resumes and moves on at once;
     * while running with a correction mode other than 0 it moves on 500 ms later; otherwise, with
     * mode 0, the exercise is submitted and the test pauses until the countdown or the timeout
     * leaves the page.
     */
    @Override
    protected void goNextPage(boolean looping) {

        // Clearing a queued timeout first keeps the branches below from leaving two of them
        // pending.
        quizHandler.removeCallbacks(timeoutRunnable);

        if (getTestManager() == null)
            return;

        // Read before the state checks, so a current test must exist whenever a test manager does.
        int correctionDisplayMode = getTestManager().getCurrentTest().getQuestionnaire().getConfig().getShowCorrectionMode();

        if (!getTestManager().isTestRunning()) {
            super.goNextPage(looping);
        } else if (getTestManager().isPaused()) {
            timeoutRunnable.run();
        } else if (getTestManager().isTestRunning() && correctionDisplayMode != 0) {
            // A further goNextPage within these 500 ms removes this post before deciding again.
            quizHandler.postDelayed(timeoutRunnable, 500);
        } else
            submitExerciseTime();
    }

    /**
     * While the runner runs without auto swipe the next button reads skip, and the secondary
     * button reads reset unless the runner is paused.
     */
    @Override
    protected void updatePageCounter(int currentPage) {
        super.updatePageCounter(currentPage);

        if (!getSettings().isAutoSwipeEnabled() && isRunnerRunning()) {
            getNextButton().setText(StringRes.quasatro_skip);
            if (!isRunnerPaused())
                getPreviousButton().setText(StringRes.quasatro_reset);
        }
    }

    /**
     * Switches to review once the run is over: touch paging is allowed again, both buttons show,
     * the up arrow returns, and the rebuilt menu shows close in place of abort.
     */
    @Override
    public void refresh() {
        super.refresh();
        reviewMode = true;
        viewPager.setSwipeOnTouchModeEnable(true);

        getPreviousButton().setVisibility(View.VISIBLE);
        getNextButton().setVisibility(View.VISIBLE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        supportInvalidateOptionsMenu();
    }

    /**
     * Throws ClassCastException if the pager shows any other fragment type.
     */
    @Override
    public QuizPageFragment getCurrentPage() {
        return (QuizPageFragment) super.getCurrentPage();
    }

    public SwipeController getSwipeController() {
        return swipeController;
    }

    /**
     * Lazily upgrades the inherited settings field: a null or plain ExerciseSettings is wrapped by
     * the copy constructor, which keeps the base fields and takes the quiz defaults for the rest.
     * Any exception while doing so returns null.
     */
    @Override
    public QuizSettings getSettings() {
        try {
            if (settings == null || !(settings instanceof QuizSettings))
                settings = new QuizSettings(settings);
            return (QuizSettings) settings;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same lazy upgrade for the inherited theme style, into QuizDisplaySettings.
     */
    @Override
    public QuizDisplaySettings getThemeStyle() {
        try {
            if (themeStyle == null || !(themeStyle instanceof QuizDisplaySettings))
                themeStyle = new QuizDisplaySettings(themeStyle);
            return (QuizDisplaySettings) themeStyle;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The exit button is refused with a toast while the runner runs; every other click, and exit
     * once stopped, goes to the base handler.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.quasatro_exit) {
            if (isRunnerRunning()) {
                ToastUtils.makeToastFromResource(this, StringRes.quasatro_finish_current_session_deny, Toast.LENGTH_LONG).show();
                return;
            }
        }

        super.onClick(v);
    }

    /**
     * The layout id has to be set before super.onCreate inflates it. Touch paging stays off from
     * here until refresh enables it for review.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLayoutResId(IntegerRes.quasatro_activity_quiz);
        super.onCreate(savedInstanceState);

        QuizSettings settings = getSettings();

        viewPager.setSwipeOnTouchModeEnable(false);
        progressBar = (ProgressBar) findViewById(IdRes.quasatro_time_progress);

        getNextButton().setVisibility(settings.isAutoSwipeEnabled() ? View.INVISIBLE : View.VISIBLE);
        masteryScoreView = (TextView) findViewById(IdRes.quasatro_mastery_score);

    }

    /**
     * Shows close only in review and abort only during a run; during a run the drawer is locked
     * closed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AnimRes.quasatro_exit_quiz, menu);
        menu.findItem(IdRes.quasatro_close).setVisible(reviewMode);
        menu.findItem(IdRes.quasatro_abort_test_button).setVisible(!reviewMode);

        if (getDrawerConfig() != null && getDrawerConfig().getDrawerLayout() != null)
            getDrawerConfig().getDrawerLayout().setDrawerLockMode(!reviewMode ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released on every destroy, so an activity recreated for a configuration change leaves
        // no controller registered on the shared runner.
        touchController.release();
    }

    /**
     * Ends the countdown and hides its panel before the base class handles the finish and gives
     * the result.
     */
    @Override
    public boolean onFinishRunning(QPackage testPaper, Test t) {
        if (swipeController != null)
            swipeController.end();
        showIdleView();

        return super.onFinishRunning(testPaper, t);
    }

    /**
     * The base handler sees every item first. Abort asks the test manager to abort; without one, a
     * toast shows only if logEvent returns true. Always returns true, so every item counts as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == IdRes.quasatro_abort_test_button) {
            TestManager tm = getTestManager();
            if (tm != null)
                tm.abortCurrentTest();
            else if (getLogger().logEvent("error_quiz_option_menu"))
                ToastUtils.makeToastFromResource(this, StringRes.quasatro_action_not_applicable_in_current_state, Toast.LENGTH_LONG).show();
        }

        return true;
    }

    /**
     * In play state 10 or 12 the bar shows what was left of the budget when the page's exercise
     * was stamped: allowedTime 30000 and a stored elapsed time of 12000 show 18000, and an overrun
     * such as 35000 clamps to 0.
     */
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);


        int state = getPlayState();
        if (state == 10 || state == 12) {

            QuizPageFragment page = getCurrentPage();
            Test test = getCurrentTest();

            // Infinite tests and tests without a budget have nothing to show on the bar.
            if (test == null || test.isInfinite() || this.allowedTime <= 0)
                return;

            final long elapsedTime = page.getExercise().getExtras().getLong("quasatro_elapsed_time");
            long val = this.allowedTime - elapsedTime;
            this.progressBar.setProgress(val >= 0 ? (int) val : 0);
        }

    }

    /**
     * Restarts the counter at the full budget, resets the bar's max for timed tests, turns touch
     * paging off and puts the countdown back to state 4, after the base handler and before
     * returning false.
     */
    @Override
    public boolean onResetRunner(QPackage qPaper, Test test) {
        super.onResetRunner(qPaper, test);
        elapsedTime = allowedTime;
        if (this.progressBar != null && !test.isInfinite())
            this.progressBar.setMax((int) allowedTime);

        viewPager.setSwipeOnTouchModeEnable(false);
        if (this.swipeController != null) {
            this.swipeController.setState(4);
        }
        return false;
    }

    /**
     * The budget is read back before the base restore runs, under the key onSaveInstanceState
     * writes.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("time_per_question")) {
            allowedTime = savedInstanceState.getLong("time_per_question");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hides the soft keyboard on every pause, such as the one submitExerciseTime triggers after
     * locking an answer.
     */
    @Override
    public boolean onRunnerPaused(QPackage testPaper, Test test) {
        ViewUtils.hideKeyboard(this);
        return super.onRunnerPaused(testPaper, test);
    }

    /**
     * The toolbar timer shows a placeholder while the runner prepares; the custom view comes from
     * setupToolbar, which has to have run first.
     */
    @Override
    public boolean onRunnerPrepare(String message) {
        super.onRunnerPrepare(message);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            TextView tvTime = (TextView) actionBar.getCustomView().findViewById(IdRes.quasatro_timer);
            if (tvTime != null)
                tvTime.setText("---");
        }
        return false;
    }

    /**
     * On error only the base handler runs. Otherwise the countdown gets durations 300 and 990 when
     * the package's correction mode isn't 0, the budget is computed and the counter primed, the
     * touch controller registers with the runner if touch pause or swipe is allowed, the next
     * button is set, onPrepareQuiz applies training and feedback options, and the base handler
     * runs last.
     */
    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult result) {
        if (result.hasError()) {
            super.onRunnerPrepared(result);
            return false;
        }

        QPackage paper = result.getTarget();

        if (swipeController != null && paper != null && result.getTarget().getSummary().getConfig().getShowCorrectionMode() != 0) {
            swipeController.setDurations(300, 990);
        }

        // computeTimePerExercise returns 0 for a null package, so the counter then starts at 0.
        this.allowedTime = computeTimePerExercise(paper);
        this.elapsedTime = allowedTime;

        QuizSettings settings = getSettings();

        if (settings.isPauseOrSwipeEnabled()) {
            touchController.register(QRunner.getInstance());
            touchController.setShowTouchFeedback(settings.touchToPauseAllowed);
            touchController.setSwipeEnabled(settings.swipeToNextAllowed);
        }

        if (settings.isAutoSwipeEnabled()) {
            getNextButton().setVisibility(View.INVISIBLE);
        } else if (isRunnerRunning()) {
            getNextButton().setVisibility(View.VISIBLE);
            getNextButton().setText(StringRes.quasatro_skip);
        }

        // Runs before super.onRunnerPrepared, so its changes to the settings and correction mode
        // precede whatever the base class starts there.
        onPrepareQuiz();
        super.onRunnerPrepared(result);

        return false;
    }

    /**
     * Resets the bar's max to the budget for timed tests and puts the countdown back to state 4
     * before the base handler.
     */
    @Override
    public boolean onRunnerResume(QPackage paper, Test test) {

        if (!test.isInfinite())
            progressBar.setMax((int) allowedTime);

        if (swipeController != null) {
            swipeController.setState(4);
        }
        return super.onRunnerResume(paper, test);
    }

    /**
     * On each tick of a timed test that still has time overall, a used-up budget scores and
     * submits the exercise. The label then shows the counter, which moves by 1000: down for timed
     * tests, with the bar following, up for infinite ones. A budget of 3000 shows 3000, 2000 and
     * 1000, then 0 on the tick that submits; a budget of 0 submits on the first tick.
     */
    @Override
    public boolean onRunnerTimeTick(QPackage testPaper, Test test) {
        if (!test.isInfinite() && test.timeLeft > 0 && elapsedTime <= 0) {
            refreshCurrentRating();

            submitExerciseTime();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            TextView tvTime = (TextView) actionBar.getCustomView().findViewById(IdRes.quasatro_timer);
            if (tvTime != null)
                tvTime.setText(ToolKits.timeToString(elapsedTime));
        }

        if (test.isInfinite()) {
            elapsedTime += 1000;
        } else {
            progressBar.setProgress((int) elapsedTime);
            elapsedTime -= 1000;
        }

        return false;
    }

    /**
     * Stamps the exercise with the budget and the time used so far, allowedTime minus elapsedTime
     * (30000 - 30000 = 0 right after a restart), then recounts the mastery score.
     */
    @Override
    public boolean onRunningExerciseChanged(QPackage t, Test test, Exercise exercise, int index) {
        super.onRunningExerciseChanged(t, test, exercise, index);

        exercise.putExtra("quasatro_allowed_time", allowedTime);
        exercise.putExtra("quasatro_elapsed_time", allowedTime - elapsedTime);
        onExerciseLoaded(exercise);

        return false;
    }

    /**
     * Only the budget is saved; the counter position is not kept across recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("time_per_question", allowedTime);
    }

    /**
     * After a submission, decides what leaves the page: the countdown when one exists and auto
     * swipe is on, otherwise a delayed timeoutRunnable under auto swipe. Without auto swipe
     * nothing is scheduled and the user moves on with the next button, shown while the runner
     * runs.
     */
    protected void updateTimerState() {
        QuizSettings settings = getSettings();

        // On every page but the last the secondary button is relabelled next.
        if (!isLastPage())
            getPreviousButton().setText(StringRes.quasatro_next);

        if (swipeController != null && settings.isAutoSwipeEnabled()) {
            this.swipeController.start();

            getNextButton().setVisibility(View.INVISIBLE);

        } else {
            quizHandler.removeCallbacks(timeoutRunnable);

            // Without a swipe controller, auto-swipe falls back to a plain delayed timeout on
            // quizHandler.
            if (settings.isAutoSwipeEnabled()) {
                // The auto-swipe duration is the delay in ms: with the default 2350 the quiz moves
                // on 2.35 s after the submission.
                quizHandler.postDelayed(timeoutRunnable, settings.getAutoSwipeDuration());

            } else if (isRunnerRunning()) {
                getNextButton().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * During a run the secondary button resets the current page's answer instead of paging back.
     */
    @Override
    public void previous(View target) {
        if (QRunner.getInstance().isRunning()) {
            getCurrentPage().reset();
        } else
            super.previous(target);
    }

    /**
     * Scores the exercise on the current page; a negative index, meaning no page, is ignored.
     */
    public void refreshCurrentRating() {
        int index = getCurrentPageIndex();
        if (index >= 0) updateRating(getCurrentTest(), index);
    }

    /**
     * When the runner is paused and the countdown is running, or there is none, a toast asks to
     * stay on the exercise unless less than a second remains: 1500 ms left shows it, 400 ms does
     * not, and -1 without a controller always does. The countdown then resumes, the bar refills, a
     * score update left by updateNavigation runs once, the touch layer hides and the base class
     * moves on.
     */
    @Override
    public void navigateNext(boolean looping) {

        if (QRunner.getInstance().isPaused()) {
            ToastUtils.cancelAll();
            SwipeController swipeController = getSwipeController();

            if ((swipeController == null || swipeController.isActive())) {
                long remaining = swipeController == null ? -1 : swipeController.getRemaining();

                if (remaining >= 1000 || remaining < 0) {
                    ToastUtils.showFromResource(QuizActivity.this, StringRes.quasatro_stay_on_exercise_request, 800);
                }
            }
        }

        if (this.swipeController != null)
            this.swipeController.resume();

        if (progressBar != null)
            this.progressBar.setProgress((int) this.allowedTime);

        if (pendingRatingUpdate != null) {
            pendingRatingUpdate.run();
        }

        // touchController exists once initTest has run, which this call relies on.
        this.touchController.hideTouchArea();
        pendingRatingUpdate = null;
        super.navigateNext(looping);
    }

    /**
     * The controller's constructor looks up the touch area view, so the layout must already be
     * inflated; its touch listener, which vibrates, is only called from the paused-state layer in
     * showTouchArea.
     */
    @Override
    protected void initTest() {
        touchController = new QuizTouchController()
                .setOnTouchListener((v, event) -> onSurfaceTouch(v, event));
        super.initTest();

    }

    /**
     * Installs the custom toolbar view holding the timer and score text views that
     * onRunnerPrepare, onRunnerTimeTick and updateRating look up, and adds an action item to the
     * page scroller when it exists.
     */
    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        // Inflated without a parent; the match-parent params passed to setCustomView size it
        // instead.
        View customView = getLayoutInflater().inflate(IntegerRes.quasatro_timer, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setCustomView(customView, layoutParams);

        }

        if (this.pageScroller != null) {
            pageScroller.add(new Actions.Item(10, 30));
        }
    }

    /**
     * Without a package the player cannot go on: a toast shows, the activity is asked to finish,
     * and true is returned without the base check.
     */
    @Override
    protected boolean checkRunnerState(QPackage paper, Test test) {
        if (paper == null) {
            ToastUtils.makeToastFromResource(this, StringRes.quasatro_action_not_applicable_in_current_state, Toast.LENGTH_LONG).show();
            requestFinish();
            return true;
        }

        return super.checkRunnerState(paper, test);
    }

    /**
     * Builds the countdown over the swipe container, with one view id as both timer and progress
     * view, listens through swipeListener, starts it in state 4 and vibrates on click. With auto
     * swipe the durations become 300 and the auto-swipe delay, 300 and 2350 by default.
     */
    @Override
    protected void setupSwipeController() {
        swipeController = new SwipeController.Builder()
                .setView(findViewById(IdRes.quasatro_swipe_container))
                .setTimerViewId(IdRes.quasatro_swipe_progress)
                .setProgressViewId(IdRes.quasatro_swipe_progress)
                .setLabelViewId(IdRes.quasatro_swipe_label)
                .setActiveBackground(DrawableRes.quasatro_swipe_active)
                .setIdleBackground(DrawableRes.quasatro_swipe_idle)
                .build(this)
                .setStateListener(swipeListener)
                .setState(4)
                .setOnClickListener(v -> onPauseClick(v));

        QuizSettings settings = getSettings();
        if (settings.isAutoSwipeEnabled())
            swipeController.setDurations(300, settings.getAutoSwipeDuration());
    }

    /**
     * Same lock rule as onCreateOptionsMenu, closed during a run and open in review; the holder
     * must carry a drawer layout.
     */
    @Override
    protected void configureDashBoard(DrawerConfig holder) {
        super.configureDashBoard(holder);
        holder.getDrawerLayout().setDrawerLockMode(!reviewMode ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * A quiz's own time per exercise wins; when it is 0, or the package isn't a Quiz, the summary
     * duration is shared over the session's maximum question count by integer division: 600000
     * over 20 gives 30000, 100 over 3 gives 33. A null package, a missing summary or config, or a
     * count of 0 or less yields 0.
     */
    private long computeTimePerExercise(QPackage paper) {
        long allowedTime = paper instanceof Quiz ? ((Quiz) paper).getTimePerExercise() : 0;
        if (allowedTime == 0 && paper != null && paper.getSummary() != null && paper.getSummary().getConfig() != null) {
            int qCount = paper.getSummary().getConfig().getMaxQuestionCountPerSession();
            if (qCount > 0) allowedTime = paper.getSummary().getConfig().getDuration() / qCount;
        }
        return allowedTime;
    }

    /**
     * Vibrates for the configured time when it is positive and returns false, so the touch is not
     * consumed.
     */
    private boolean onSurfaceTouch(View v, MotionEvent motionEvent) {
        long duration = getSettings().getVibrateDuration();
        if (duration > 0)
            ViewUtils.vibrate(this, duration);

        return false;
    }

    /**
     * Same vibration as onSurfaceTouch, for a click on the countdown panel.
     */
    private void onPauseClick(View v) {
        long duration = getSettings().getVibrateDuration();
        if (duration > 0)
            ViewUtils.vibrate(this, duration);
    }

    /**
     * Records the time spent on the current page: budget minus time left when there is a budget,
     * so 30000 - 12000 = 18000, or the counted-up time without one. The answer is locked,
     * updateTimerState schedules the move on, and the test manager pauses last; with no page
     * nothing happens.
     */
    private void submitExerciseTime() {
        QuizPageFragment page = getCurrentPage();
        if (page == null)
            return;

        Exercise exercise = page.getExercise();
        long elapsedTime = allowedTime <= 0 ? this.elapsedTime : this.allowedTime - this.elapsedTime;
        exercise.putExtra("elapsed_time", elapsedTime);
        // onPageSelected reads the time spent back from quasatro_elapsed_time; the page's start
        // stamp moves to now so leaving the page adds only the time after this submission.
        exercise.putExtra("quasatro_elapsed_time", elapsedTime);
        exercise.putExtra("quasatro_last_prospected_time", System.currentTimeMillis());
        page.lockAnswer();
        updateTimerState();
        getTestManager().pause();
    }

    /**
     * Acts only for a running test and a non-negative index; an index at or past the exercise
     * count leaves the score as it is. It rates the exercise at that index, takes the test's
     * rating, applies the policy's rule on negative final scores and writes reached and maximum
     * marks, separated by a slash, into the toolbar.
     */
    private void updateRating(Test test, int index) {
        if (test != null && index >= 0 && getTestManager().isTestRunning()) {

            if (rating == null)
                rating = test.getRating().buildUpon();


            if (test.getExerciseCount() <= index)
                return;


            RatingPolicy ratingPolicy = test.getRatingPolicy();

            test.getExerciseRating(index, true);

            // The exercise is judged, then the running score is the test's own: each answered
            // exercise counts once, however often it is rated.
            rating = test.getRating();
            rating.setAllowNegativeReachedScore(ratingPolicy.isAllowNegativeFinalScore());

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                View customView = actionBar.getCustomView();
                TextView tv = (TextView) customView.findViewById(IdRes.quasatro_rating);
                if (tv != null) {
                    tv.setText(NumberUtils.format(rating.getReachedMarks()) + "/" + NumberUtils.format(rating.getMaximumMarks()));
                }
            }
        }

    }

    /**
     * Scores the exercise at once, then submits its time, which locks the page and pauses the
     * test.
     */
    private void markExerciseSolved(int index) {
        updateRating(getCurrentTest(), index);
        submitExerciseTime();
    }

    @Override
    protected Test.ExerciseSubmissionType getSubmissionType() {
        return Test.ExerciseSubmissionType.sequential;
    }

    /**
     * Runs as the answer changes, and only in a running, unpaused test. Single-proposition
     * exercises of the listed types compare the typed label with the expected one or its
     * alternative example and auto-submit on a match when auto submit and smart input are both
     * allowed. Other open questions try each reference's evaluator; choice questions expecting one
     * correct pick submit at once. Everything else only updates navigation.
     */
    @Override
    public void onExerciseChanged(Exercise exercise) {
        QuizSettings settings = getSettings();

        TestManager testManager = getTestManager();
        if (testManager == null || !testManager.isTestRunning() || testManager.isPaused())
            return;

        Test test = getCurrentTest();
        // indexOf gives -1 for an exercise not in the test, which updateRating then ignores.
        int index = test.getExercises().indexOf(exercise);

        // Exercises without correct answers are left alone.
        List<Qcm.Proposition> propositions = exercise.getCorrectAnswers();
        if (propositions == null)
            return;

        int successCount = exercise.getExpectedSuccessCount();
        String qcmType = exercise.getQcmType();
        Qcm qcm = exercise.getQcm();
        QSummary.Config config = test.getQuestionnaire().getConfig();
        boolean smartInput = config != null && config.isSmartChoiceEnable();
        // A per-question extra overrides the questionnaire's smart choice setting; without a Qcm,
        // smart input is allowed.
        boolean allowSmartInput = qcm == null || qcm.getExtras().getBoolean("quasatro_allow_smart_input", smartInput);

        boolean allowAutoSubmit = settings.isAnswerAutoSubmitAllowed();
        // The open type joins this branch only when the first reference has no eval type or
        // compares by equals or label_equals.
        if (exercise.getPropositionCount() == 1 && (qcmType == null || "auto".equals(qcmType)
                || "select_all".equals(qcmType) || "select_each".equals(qcmType)
                || "enumerate_all".equals(qcmType) || "enumerate_each".equals(qcmType)
                || "fill_in_all_blank".equals(qcmType) || "fill_in_each_blank".equals(qcmType)
                || ("open".equals(qcmType) && (propositions.get(0).getEvalType() == null || "equals".equals(propositions.get(0).getEvalType()) || "label_equals".equals(propositions.get(0).getEvalType()))))) {

            Qcm.Proposition valueRef = propositions.get(0);
            Qcm.QcmEntity value = exercise.getAnswer(0);

            String valueRefText = valueRef.getLabel();
            String altValueRefText = valueRef.getExtras().getString("quasatro_successful_answer_example");

            String valueText = value.getLabel();

            // With nothing typed or no expected label, only the buttons and the pending score are
            // updated.
            if (valueText == null || StringUtils.isEmpty(valueRefText)) {
                updateNavigation(exercise, index);
            } else {
                allowAutoSubmit = allowAutoSubmit & allowSmartInput;
                boolean valid;
                if (valueRef.isCaseSensitive()) {
                    valid = Objects.equals(valueRefText, valueText);
                    if (!valid && altValueRefText != null)
                        valid = altValueRefText.equals(valueText);
                } else {
                    // Without case sensitivity both sides are lower-cased, so a typed Paris
                    // matches an expected paris.
                    valid = Objects.equals(valueRefText.toLowerCase(), valueText.toLowerCase());
                    if (!valid && altValueRefText != null)
                        valid = Objects.equals(altValueRefText.toLowerCase(), valueText.toLowerCase());
                }

                if (allowAutoSubmit && valid)
                    markExerciseSolved(index);
                else
                    updateNavigation(exercise, index);
            }

        } else if ("open".equals(qcmType)) {
            try {

                for (Qcm.Proposition reference : exercise.getCorrectAnswers()) {
                    // The flag is combined across references, so once one uses another eval type
                    // no later reference is tried.
                    allowAutoSubmit = allowAutoSubmit & allowSmartInput & (reference.getEvalType() == null || "equals".equals(reference.getEvalType()) || "label_equals".equals(reference.getEvalType()));
                    if (allowAutoSubmit) {
                        // The first reference whose evaluator accepts the answer submits and
                        // returns before navigation is updated.
                        if (Quasatro.retrievePropositionEvaluator(reference).equals(reference, exercise.getAnswer(0))) {
                            markExerciseSolved(index);
                            return;
                        }
                    }
                }

                updateNavigation(exercise, index);

            }catch(Exception e){
                // An evaluator failure is printed and leaves the navigation as it was.
                e.printStackTrace();
            }
        } else if ((qcmType == null || "auto".equals(qcmType) || "select_all".equals(qcmType) || "select_each".equals(qcmType)) && successCount == 1 && allowAutoSubmit) {
            // A choice question expecting exactly one correct pick submits on any change; the pick
            // is judged when updateRating scores it.
            markExerciseSolved(index);
        } else {
            updateNavigation(exercise, index);
        }

    }

    /**
     * Relabels the two buttons for the answer state and leaves a score update for navigateNext. A
     * treated exercise gets done and finish; otherwise the secondary button reads next under auto
     * swipe or reset, and the next button hides under auto swipe or reads skip while the runner
     * runs. On the last page with no next exercise the secondary button becomes submit test while
     * running, else finish test.
     */
    private void updateNavigation(Exercise exercise, int index) {
        final QuizSettings settings = getSettings();
        final Button next = getNextButton();
        final TextView skip = getPreviousButton();
        int skipText;
        if (exercise.isTreated()) {
            skipText = StringRes.quasatro_done;
            next.setText(StringRes.quasatro_finish);
            next.setVisibility(View.VISIBLE);
        } else {
            skipText = settings.isAutoSwipeEnabled() ? StringRes.quasatro_next : StringRes.quasatro_reset;

            if (settings.isAutoSwipeEnabled()) {
                next.setVisibility(View.INVISIBLE);
            } else if (isRunnerRunning()) {
                next.setText(StringRes.quasatro_skip);
                next.setVisibility(View.VISIBLE);
            }
        }

        if (!hasNextExercise() && isLastPage()) {
            skipText = getTestManager().isTestRunning() ? StringRes.quasatro_submit_test : StringRes.quasatro_finish_test;
        }

        // index is captured now, so the later update scores this exercise even after the page has
        // changed.
        pendingRatingUpdate = new Runnable() {
            @Override
            public void run() {
                updateRating(getCurrentTest(), index);
            }
        };

        skip.setText(skipText);
    }

    /**
     * The trainer's line for its mastery score; null in layouts without it.
     */
    protected TextView masteryScoreView;
    /**
     * -1 until the first onExerciseLoaded, so the first count, even 0, calls
     * onMasteryScoreChanged.
     */
    int masteryScore = -1;

    /**
     * The button that moves the quiz on.
     */
    public Button getActionButton() {
        return getNextButton();
    }

    /**
     * The button beside it (reset the answer, or go back).
     */
    public View getSecondaryActionView() {
        return getPreviousButton();
    }

    /**
     * The countdown panel shown between exercises.
     */
    public View getControlPanel() {
        return findViewById(IdRes.quasatro_swipe_container);
    }

    /**
     * The quiz is prepared, before it starts. A training has no countdown between exercises; with
     * feedback, each exercise shows its correction as soon as it is submitted.
     */
    protected void onPrepareQuiz() {
        if (model.isTrainingMode()) {
            // Setting -1 makes isAutoSwipeEnabled return false from here on, so updateTimerState
            // schedules no timeout and the next button stays visible.
            getSettings().autoSwipeDuration = -1;
            if (getControlPanel() != null)
                getControlPanel().setVisibility(View.GONE);
        }
        QPackage paper = getQPackage();
        if (model.isFeedbackEnabled() && paper != null && paper.getSummary() != null)
            paper.getSummary().getConfig().setShowCorrectionMode(0);
    }

    /**
     * The test runs: the navigation, and the countdown when the quiz swipes by itself.
     */
    public void showRunningView() {
        // Under auto swipe the countdown panel shows and the next button hides; without it the
        // panel is gone and the button shows.
        getActionButton().setVisibility(getSettings().isAutoSwipeEnabled() ? View.INVISIBLE : View.VISIBLE);
        getSecondaryActionView().setVisibility(View.VISIBLE);
        if (getControlPanel() != null)
            getControlPanel().setVisibility(getSettings().isAutoSwipeEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * The test is over: no countdown any more.
     */
    protected void showIdleView() {
        getActionButton().setVisibility(View.VISIBLE);
        if (getControlPanel() != null)
            getControlPanel().setVisibility(View.GONE);
    }

    /**
     * An exercise is shown: the mastery score counts the exercises already treated and fully
     * right.
     */
    public void onExerciseLoaded(Exercise exercise) {
        Test test = getCurrentTest();
        if (test == null)
            return;
        // Each treated exercise is rated with the test's policy and counted when isTotal holds:
        // three treated exercises, two at full marks, give 2.
        int mastered = 0;
        for (Exercise done : test.getExercises())
            if (done.isTreated() && done.getRating(test.getRatingPolicy(), false).isTotal())
                mastered++;
        if (mastered != masteryScore)
            onMasteryScoreChanged(mastered);
    }

    /**
     * Stores the count, so onExerciseLoaded only calls again on a change, and reveals the score
     * view when the layout has one.
     */
    protected void onMasteryScoreChanged(int newMasteryScore) {
        masteryScore = newMasteryScore;
        if (masteryScoreView != null)
            masteryScoreView.setVisibility(View.VISIBLE);
    }

    /**
     * Quiz options layered over ExerciseSettings; they travel through Bundle under the keys below
     * and through Parcel in a fixed field order.
     */
    public static class QuizSettings extends ExerciseSettings {

        /**
         * Bundle keys read by fromBundle and written by toBundle; they are public and not final.
         */
        public static String SWIPE_TO_NEXT_KEY = "player.settings.behaviour.gesture.SWIPE_TO_MOVE_NEXT_ALLOWED";
        public static String AUTO_SWIPING_KEY = "player.settings.time.AUTO_SWIPING";
        public static String SUSPENSE_DURATION_KEY = "player.settings.time.SUSPENSE_DURATION";
        public static String SUSPENSE_BLINKING_DURATION_KEY = "player.settings.time.SUSPENSE_BLINKING_DURATION";
        public static String VIBRATE_DURATION_KEY = "player.settings.behaviour.vibrate.duration.ON_ACTION_PAUSE";

        public static String ANSWER_AUTO_SUBMIT_KEY = "player.settings.behaviour.ANSWER_AUTO_SUBMIT_ALLOWED";
        public static String TOUCH_TO_PAUSE_KEY = "player.settings.behaviour.gesture.TOUCH_TO_PAUSE_ALLOWED";
        /**
         * Lets Android rebuild QuizSettings from a Parcel through the Parcel constructor.
         */
        public final static Parcelable.Creator<QuizSettings> CREATOR = new Parcelable.Creator<QuizSettings>() {
            @Override
            public QuizSettings createFromParcel(Parcel source) {
                return new QuizSettings(source);
            }

            @Override
            public QuizSettings[] newArray(int size) {
                return new QuizSettings[size];
            }
        };

        /**
         * A negative auto-swipe duration disables auto swipe. The defaults here match those used
         * by fromBundle.
         */
        int autoSwipeDuration = 2350;
        /**
         * suspenseDuration and the nullable suspenseBlinkingDuration travel through bundles and
         * parcels; a null blinking duration means unset and is written to neither.
         */
        int suspenseDuration = 300;
        Integer suspenseBlinkingDuration;
        /**
         * In ms; 0 or less means no vibration on touch or on a click of the countdown panel.
         */
        long vibrateDuration = 0;


        /**
         * Defaults: touch to pause off, swipe to next and answer auto submit on; fromBundle uses
         * the same defaults.
         */
        boolean touchToPauseAllowed = false;
        boolean swipeToNextAllowed = true;
        boolean answerAutoSubmitAllowed = true;

        QuizSettings() {
            super();
        }

        /**
         * Base fields come through super; the quiz fields are copied only when base is itself a
         * QuizSettings, otherwise the defaults above stay.
         */
        public QuizSettings(ExerciseSettings base) {
            super(base);
            if (base instanceof QuizSettings) {
                QuizSettings settings = (QuizSettings) base;
                autoSwipeDuration = settings.autoSwipeDuration;
                suspenseDuration = settings.suspenseDuration;
                suspenseBlinkingDuration = settings.suspenseBlinkingDuration;
                vibrateDuration = settings.vibrateDuration;

                touchToPauseAllowed = settings.touchToPauseAllowed;
                swipeToNextAllowed = settings.swipeToNextAllowed;
                answerAutoSubmitAllowed = settings.answerAutoSubmitAllowed;
            }
        }

        /**
         * Reads in exactly the order writeToParcel writes: two ints, a presence byte and the
         * optional int, a long, then three flag bytes.
         */
        protected QuizSettings(Parcel in) {
            super(in);

            autoSwipeDuration = in.readInt();
            suspenseDuration = in.readInt();
            // A 0 byte marks an absent blinking duration.
            if (in.readByte() == 0) {
                suspenseBlinkingDuration = null;
            } else {
                suspenseBlinkingDuration = in.readInt();
            }
            vibrateDuration = in.readLong();
            touchToPauseAllowed = in.readByte() == 1;
            swipeToNextAllowed = in.readByte() == 1;
            answerAutoSubmitAllowed = in.readByte() == 1;
        }

        public static QuizSettings createDefault() {
            return new QuizSettings();
        }

        /**
         * Starts from the base settings in the bundle, then sets each quiz field from its key or
         * default: touch pause false, swipe true, auto submit true, auto swipe 2350, suspense 300,
         * and vibrate 0, which is Bundle.getLong's default. The blinking duration is set only when
         * its key is present, else it stays null.
         */
        public static QuizSettings fromBundle(Bundle bundle) {
            // builder() copies again, so the intermediate settings object is never changed.
            Builder builder = new QuizSettings(ExerciseSettings.fromBundle(bundle)).builder();
            builder.setTouchToPauseAllowed(bundle.getBoolean(TOUCH_TO_PAUSE_KEY, false))
                    .setSwipeToNextAllowed(bundle.getBoolean(QuizSettings.SWIPE_TO_NEXT_KEY, true))
                    .setAnswerAutoSubmitAllowed(bundle.getBoolean(QuizSettings.ANSWER_AUTO_SUBMIT_KEY, true))
                    .setAutoSwipeDuration(bundle.getInt(QuizSettings.AUTO_SWIPING_KEY, 2350))
                    .setSuspenseDuration(bundle.getInt(SUSPENSE_DURATION_KEY, 300))
                    .setVibrateDuration(bundle.getLong(VIBRATE_DURATION_KEY));
            if (bundle.containsKey(SUSPENSE_BLINKING_DURATION_KEY)) {
                builder.setSuspenseBlinkingDuration(bundle.getInt(SUSPENSE_BLINKING_DURATION_KEY));
            }
            return builder.build();
        }

        /**
         * Written under the same keys fromBundle reads.
         */
        @Override
        public Bundle toBundle() {
            Bundle bundle = super.toBundle();


            bundle.putInt(AUTO_SWIPING_KEY, this.autoSwipeDuration);
            // Negative suspense values are omitted, so fromBundle reads them back as the default
            // 300.
            if (this.suspenseDuration >= 0)
                bundle.putInt(SUSPENSE_DURATION_KEY, this.suspenseDuration);

            if (this.suspenseBlinkingDuration != null && this.suspenseBlinkingDuration >= 0)
                bundle.putInt(SUSPENSE_BLINKING_DURATION_KEY, this.suspenseBlinkingDuration);

            bundle.putLong(VIBRATE_DURATION_KEY, this.vibrateDuration);

            bundle.putBoolean(TOUCH_TO_PAUSE_KEY, this.touchToPauseAllowed);
            bundle.putBoolean(SWIPE_TO_NEXT_KEY, this.swipeToNextAllowed);
            bundle.putBoolean(ANSWER_AUTO_SUBMIT_KEY, this.answerAutoSubmitAllowed);

            return bundle;
        }

        public Builder builder() {
            return new Builder(this);
        }

        public long getVibrateDuration() {
            return vibrateDuration;
        }

        public int getSuspenseDuration() {
            return suspenseDuration;
        }

        public int getAutoSwipeDuration() {
            return autoSwipeDuration;
        }

        public boolean isAnswerAutoSubmitAllowed() {
            return answerAutoSubmitAllowed;
        }

        /**
         * A duration of 0 still counts as enabled and moves on with no delay.
         */
        public boolean isAutoSwipeEnabled() {
            return this.autoSwipeDuration >= 0;
        }

        /**
         * True if either gesture is allowed; onRunnerPrepared only registers the touch controller
         * then.
         */
        public boolean isPauseOrSwipeEnabled() {
            return touchToPauseAllowed || swipeToNextAllowed;
        }

        /**
         * Whether sounds start on their own (the question's, as the ambiance track does).
         */
        public boolean isSoundEnabled() {
            return allowsAnswerReplay();
        }

        /**
         * Must stay in step with the Parcel constructor field by field; a change in one order
         * without the other shifts every later value.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(autoSwipeDuration);
            dest.writeInt(suspenseDuration);
            if (suspenseBlinkingDuration == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeInt(suspenseBlinkingDuration);
            }
            dest.writeLong(vibrateDuration);
            dest.writeByte((byte) (touchToPauseAllowed ? 1 : 0));
            dest.writeByte((byte) (swipeToNextAllowed ? 1 : 0));
            dest.writeByte((byte) (answerAutoSubmitAllowed ? 1 : 0));
        }

        /**
         * Each setter writes into a private copy, and build hands out that same copy, so setters
         * called after build also change the built object.
         */
        public static class Builder extends ExerciseSettings.ExerciseSettingsBuilder {

            private final QuizSettings quizSettings;

            public Builder() {
                this(new QuizSettings());
            }

            /**
             * The inherited settings field points at the same copy as quizSettings, so base and
             * quiz setters edit one object.
             */
            protected Builder(QuizSettings base) {
                super();
                this.quizSettings = new QuizSettings(base);
                this.settings = this.quizSettings;
            }

            @Override
            public QuizSettings build() {
                return (QuizSettings) this.settings;
            }

            public Builder setAnswerAutoSubmitAllowed(boolean answerAutoSubmitAllowed) {
                this.quizSettings.answerAutoSubmitAllowed = answerAutoSubmitAllowed;
                return this;
            }

            public Builder setSwipeToNextAllowed(boolean swipeToNextAllowed) {
                this.quizSettings.swipeToNextAllowed = swipeToNextAllowed;
                return this;
            }

            public Builder setTouchToPauseAllowed(boolean touchToPauseAllowed) {
                this.quizSettings.touchToPauseAllowed = touchToPauseAllowed;
                return this;
            }

            public Builder setVibrateDuration(long duration) {
                this.quizSettings.vibrateDuration = duration;
                return this;
            }

            public Builder setSuspenseBlinkingDuration(int value) {
                this.quizSettings.suspenseBlinkingDuration = value;
                return this;
            }

            public Builder setSuspenseDuration(int timeout) {
                this.quizSettings.suspenseDuration = timeout;
                return this;
            }

            public Builder setAutoSwipeDuration(int timeout) {
                this.quizSettings.autoSwipeDuration = timeout;
                return this;
            }

        }

    }

    /**
     * Follows runner states and countdown states to manage a touch layer over the pager: hidden
     * while running, shown when the runner pauses, where a quick leftward drag goes to the next
     * page and, while the countdown is active, events are also passed to the pager.
     */
    class QuizTouchController implements QRunner.StateListener, SwipeController.Listener {

        View.OnTouchListener touchListener;
        SwipeController swipe;
        /**
         * Main-looper handler for delayed toasts and background resets; cancelPending clears all
         * of it.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The touch layer from the layout; several methods check it for null.
         */
        View touchView;

        boolean swipeEnabled = true;

        boolean showTouchFeedback = true;
        boolean registered = false;
        /**
         * touching is true from the first ACTION_MOVE of a tracked drag until its end and is what
         * isMoving returns; moving is true for any event but ACTION_UP.
         */
        private boolean touching = false;
        private boolean moving = false;

        public QuizTouchController() {
            touchView = findViewById(IdRes.quasatro_test_touch_area);
        }

        private void activateTouch() {
            enableTouchFeedback(true);
        }

        private void enableTouchFeedback(boolean clearbackground) {
            attachTouchListener(clearbackground, null);
        }

        /**
         * Installs the gesture listener on the layer; it never consumes events. With
         * clearbackground the highlight is removed 500 ms later.
         */
        private void attachTouchListener(final boolean clearbackground, final Pair<Float, Float> initialPoint) {
            if (touchView == null)
                return;
            // Posted on the controller's handler, so cancelPending drops a pending reset.
            if (clearbackground)
                postDelayed(QuizTouchController.this::clearBackground, 500);

            touchView.setOnTouchListener(new View.OnTouchListener() {

                // Starts from the touch that opened the layer, so a drag already under way counts
                // from there without a new ACTION_DOWN.
                Pair<Float, Float> downPoint = initialPoint;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event == null) {
                        touching = false;
                        return false;
                    }

                    moving = !(event.getAction() == MotionEvent.ACTION_UP);

                    // While the countdown is active each event is also handed to the pager.
                    if (swipe != null && swipe.isActive()) {
                        touching = false;
                        viewPager.dispatchTouchEvent(event);
                    }

                    // With swipe to next disabled no gesture is tracked.
                    if (!swipeEnabled) {
                        touching = false;
                        return false;
                    }

                    // Each down starts a fresh gesture from its point.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touching = false;
                        downPoint = Pair.create(event.getX(), event.getY());
                    } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && downPoint != null) {
                        touching = false;

                        // A move on counts when the finger ends more than 200 px left of where it
                        // went down, within 1000 ms of the down: 600 to 350 in 400 ms qualifies,
                        // 600 to 450 does not.
                        if (downPoint.first - event.getX() > 200 && event.getEventTime() - event.getDownTime() < 1000) {
                            goNext();
                        }
                        downPoint = null;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE && downPoint != null) {
                        // The first move of a drag cancels queued work such as the feedback toast
                        // or the background reset.
                        if (!touching)
                            cancelPending();
                        touching = true;
                        float dx = downPoint.first - event.getX();
                        float dy = downPoint.second - event.getY();
                        // A mostly leftward drag beyond 100 px, such as dx 150 against dy 40, asks
                        // the parent chain not to intercept the rest of the gesture.
                        if (dx > dy && dx > 100) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    } else
                        touching = false;
                    return false;
                }
            });
        }

        /**
         * Hides the layer and removes its listener; navigateNext calls it before the page changes.
         */
        private void hideTouchArea() {
            if (touchView != null) {
                touchView.setVisibility(View.INVISIBLE);
                touchView.setOnTouchListener(null);
            }
        }

        void postDelayed(Runnable runnable, long delayMillis) {
            handler.postDelayed(runnable, delayMillis);
        }

        /**
         * Detaches from the runner and the countdown, drops messages on the handler the touch view
         * is attached to, if any, and removes the view's listener.
         */
        public void release() {

            unregister();

            if (swipe != null) swipe.removeListener(this);

            QRunner q = QRunner.getInstance();
            if (q != null) q.unregisterStateListener(this);

            if (touchView != null) {
                Handler h = touchView.getHandler();
                if (h != null)
                    h.removeCallbacksAndMessages(null);

                touchView.setOnTouchListener(null);
            }
        }

        void cancelPending() {
            handler.removeCallbacksAndMessages(null);
        }

        public QuizTouchController setOnTouchListener(View.OnTouchListener touchListener) {
            this.touchListener = touchListener;
            return this;
        }

        public QuizTouchController setSwipeEnabled(boolean swipeEnabled) {
            this.swipeEnabled = swipeEnabled;
            return this;
        }

        public QuizTouchController setShowTouchFeedback(boolean showTouchFeedback) {
            this.showTouchFeedback = showTouchFeedback;
            return this;
        }

        /**
         * Countdown state 1 re-arms the gesture listener and clears the highlight after 500 ms.
         */
        @Override
        public void onStateChanged(int state) {
            if (state == 1) {
                enableTouchFeedback(true);
            }
        }

        /**
         * Registers with the runner and takes the activity's countdown once; if it isn't built
         * yet, onRunnerPrepared picks it up.
         */
        public void register(QRunner runner) {
            registered = true;
            runner.registerStateListener(QuizTouchController.this);
            if (swipe == null) {
                swipe = swipeController;
                if (swipe != null) swipe.addListener(QuizTouchController.this);
            }

        }

        public void unregister() {
            QRunner.getInstance().unregisterStateListener(this);
            if (swipe != null)
                swipe.removeListener(this);
            registered = false;
        }

        /**
         * On pause the layer covers the pager's height. With the countdown active the gesture
         * listener goes on at once; otherwise, with feedback, the first touch on an idle countdown
         * stops it, arms the gesture listener from that touch point and calls the activity's
         * listener; without feedback the gesture listener is set only if swipe is allowed.
         */
        private void showTouchArea() {
            if (touchView != null) {
                touchView.setVisibility(View.VISIBLE);
                touchView.setMinimumHeight(viewPager.getHeight());
                // Without feedback the background is removed, so a touch leaves no highlight.
                if (!showTouchFeedback)
                    touchView.setBackground(null);
                if (swipe.isActive()) {
                    activateTouch();
                } else if (showTouchFeedback) {
                    touchView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            moving = !(event.getAction() == MotionEvent.ACTION_UP);
                            touching = event.getAction() == MotionEvent.ACTION_MOVE;

                            if (event.getAction() == MotionEvent.ACTION_DOWN && swipe != null && swipe.isIdle()) {
                                swipe.stop();
                                QuizTouchController.this.attachTouchListener(true, Pair.create(event.getX(), event.getY()));
                                if (QuizTouchController.this.touchListener != null) {
                                    QuizTouchController.this.touchListener.onTouch(v, event);
                                }
                            }
                            return false;
                        }
                    });
                } else if (this.swipeEnabled)
                    this.enableTouchFeedback(false);
            }
        }

        private void hideTouchView() {
            if (touchView != null) {
                touchView.setVisibility(View.INVISIBLE);
                touchView.setOnTouchListener(null);
            }
        }


        /**
         * Returns touching, which is true only between the first ACTION_MOVE of a drag and its
         * end.
         */
        public boolean isMoving() {
            return this.touching;
        }

        /**
         * Only posted by attachTouchListener after its own null check on touchView.
         */
        private void clearBackground() {
            touchView.setBackground(null);
        }


        /**
         * This and the other runner callbacks that just return false leave those states to the
         * activity.
         */
        @Override
        public boolean onFinishRunning(QPackage testPaper, Test t) {
            return false;
        }

        @Override
        public boolean onResetRunner(QPackage testPaper, Test t) {
            return false;
        }

        @Override
        public boolean onRunCanceled(QPackage testPaper, Test test) {
            return false;
        }

        /**
         * A pause, such as the one after submitExerciseTime, shows the layer.
         */
        @Override
        public boolean onRunnerPaused(QPackage testPaper, Test t) {
            this.showTouchArea();
            return false;
        }

        @Override
        public boolean onRunnerPrepare(String message) {
            return false;
        }

        /**
         * Takes the activity's countdown if register could not; setupSwipeController must have run
         * by then.
         */
        @Override
        public boolean onRunnerPrepared(QRunner.PrepareResult result) {
            if (this.swipe == null) {
                this.swipe = swipeController;
                this.swipe.addListener(QuizTouchController.this);
            }
            return false;
        }

        /**
         * Resuming hides the layer again.
         */
        @Override
        public boolean onRunnerResume(QPackage testPaper, Test t) {
            this.hideTouchView();
            return false;
        }


        @Override
        public boolean onRunnerTimeTick(QPackage testPaper, Test test) {
            return false;
        }

        /**
         * Each new exercise gets the theme's selectable-item background when feedback is on, and
         * the layer loses its listener until the next pause.
         */
        @Override
        public boolean onRunningExerciseChanged(QPackage t, Test test, Exercise exercise, int index) {
            if (showTouchFeedback) {
                TypedValue selectableItemBackground = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableItemBackground, true);
                touchView.setBackgroundResource(selectableItemBackground.resourceId);
            }
            touchView.setOnTouchListener(null);
            return false;
        }

        @Override
        public boolean onRunningTimeOut(QPackage t, Test test) {
            return false;
        }

        /**
         * A run starts with the layer hidden and without a listener.
         */
        @Override
        public boolean onStartRunning(QPackage t, Test test) {
            if (touchView != null) {
                touchView.setVisibility(View.INVISIBLE);
                touchView.setOnTouchListener(null);
            }
            return false;
        }
    }

    /**
     * Adds nothing to ThemeStyle; getThemeStyle wraps the inherited style into this type.
     */
    public static class QuizDisplaySettings extends ThemeStyle {

        public QuizDisplaySettings(ThemeStyle base) {
            super(base);

        }

        QuizDisplaySettings() {
        }

        public static QuizDisplaySettings createDefault() {
            return new QuizDisplaySettings();
        }
    }

    /** The quiz player's text sizes as the player settings keep them. */
    public static class QuizTextSizes extends com.android.qmaker.exercise.activities.ExerciseActivity.TextSizes {
        public QuizTextSizes(Float maxQuestionTextSize, Float minQuestionTextSize, Float answerProposalsTextSize, Float commentTextSize) {
            super(maxQuestionTextSize, minQuestionTextSize, answerProposalsTextSize, commentTextSize);
        }
    }

    /** The quiz player's options as the player settings keep them: media, then paging and gestures. */
    public static class QuizPlaybackOptions extends com.android.qmaker.exercise.activities.ExerciseActivity.PlaybackOptions {
        /**
         * Set once in the constructor and exposed through the getters below.
         */
        final boolean pageAutoSwipe, answerAutoSubmission, autoSwipePausedOnTouch, swipeToMoveNext;

        public QuizPlaybackOptions(boolean ambienceSoundAutoPlay, boolean questionMediaLooped, boolean soundAutoPlay,
                                   boolean pageAutoSwipe, boolean answerAutoSubmission, boolean autoSwipePausedOnTouch, boolean swipeToMoveNext) {
            super(ambienceSoundAutoPlay, questionMediaLooped, soundAutoPlay);
            this.pageAutoSwipe = pageAutoSwipe;
            this.answerAutoSubmission = answerAutoSubmission;
            this.autoSwipePausedOnTouch = autoSwipePausedOnTouch;
            this.swipeToMoveNext = swipeToMoveNext;
        }

        public boolean isPageAutoSwipe() {
            return pageAutoSwipe;
        }

        public boolean isAnswerAutoSubmission() {
            return answerAutoSubmission;
        }

        public boolean isAutoSwipePausedOnTouch() {
            return autoSwipePausedOnTouch;
        }

        public boolean isSwipeToMoveNext() {
            return swipeToMoveNext;
        }
    }
}
