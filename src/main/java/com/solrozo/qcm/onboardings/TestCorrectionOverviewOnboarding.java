/*
 * Runs a step-by-step guided tour over the exercise player, and each step number is acted on in
 * onStepChanged. It registers application-wide activity lifecycle callbacks, shows explanation
 * dialogs, runs tap-target sequences on the toolbar, time manager and completion button, and waits
 * for the drawer to open or the last page to be selected. In parallel it subscribes to
 * "exercise.signal" analytics events so it can take over the buttons of the player's cancellation
 * and scoring dialogs, which may launch the player again in another play mode and chain the next
 * overview onboarding. The pending step action (toRunRunnable), the locked orientation, the target
 * package and the last play mode are shared across these paths. onFinished undoes every
 * registration made along the way.
 */
package com.solrozo.qcm.onboardings;

import app.analytics.AnalyticsTracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.dialog.CommonDialog;

import app.dialogs.MessageDialog;

import app.promise.CompletionCallback;

import app.res2.StringRes;

import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResourceIds;

import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.qmaker.core.uis.views.LayoutManagerFactory;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QPackage;

import utils.DeviceUtils;
import utils.IconUtils;

import events.ActivityLauncher;
import app.events.Analytics;
import app.events.EventArgs;

import com.android.qmaker.core.app.editor.PlayFlow;

import java.util.ArrayList;
import java.util.List;

/*
* STEP 0 => INITIALIZATION: REGISTERING TO PLAY ACTIVITY LIFECYCLE
* STEP 1 => DIALOG => DISPLAY OVERVIEW EXPLANATION
* STEP 2 => TAP TARGETS => NAVIGATION ICON AND TIME MANAGER
* STEP 3 => EVENT => WAIT FOR DRAWER OPENING OR PAGE SELECTION
* STEP 4 => DIALOG => DISPLAY DASHBOARD EXPLANATION
* STEP 5 => TAP TARGETS => TEST COMPLETION
* */
public class TestCorrectionOverviewOnboarding extends SteppedOnboarding implements ViewPager.OnPageChangeListener, DrawerLayout.DrawerListener, QRunner.StateListener, Analytics.EventListener {
    /**
     * Step identifiers in the order listed in the header comment above; onStepChanged switches on
     * these values to run each step's action.
     */
    public static final int STEP_INITIALIZE = 0;
    public static final int STEP_GENERAL_PRESENTATION = 1;
    public static final int STEP_TAP_TARGET_PRESENTATION_1 = 2;
    public static final int STEP_WAIT_FOR_EVENT = 3;
    public static final int STEP_DASHBOARD_EXPLANATION = 4;
    public static final int STEP_COMPLETION = 5;
    private static final long DURATION_LATENCY_PLAY_MODE_PRESENTATION = 200L;
    /**
     * Delay in milliseconds between the "starting another play mode" toast and the actual player
     * launch in startPlayerForAnotherPlayMode.
     */
    private static final long DURATION_LATENCY_DEFAULT = 800;

    /**
     * GROUP and NAME identify onboardings in OnboardingManager; GROUP is also used to check
     * whether the challenge and exam overviews are completed and to start the next one.
     */
    public static String GROUP = "exercise";
    public static String NAME = "overview_test_correction";
    /**
     * Forwarded to the next onboarding when another play mode is launched, and forces
     * shouldSuggestToPlayToAnotherPlayMode to return true.
     */
    static boolean DEBUG;
    /**
     * Bundle key under which onActivitySaveInstanceState stores the current step, read back on the
     * next start of a recreated ExerciseActivity.
     */
    static final String EXTRA_STEP = "PLayExamOverviewOnboarding.STEP";
    /**
     * Taken from extra[1] in onPrepare and 0 when absent; 0 selects QuizActivity and the challenge
     * overview for the next run, and any other value selects ExerciseActivity and the exam
     * overview.
     */
    int lastPlayMode;
    /**
     * Package taken from extra[0] in onPrepare; it is prepared again when relaunching in another
     * play mode and passed to the next onboarding.
     */
    QPackage targetQPackage;
    /**
     * ORIGINAL SCREEN ORIENTATION OF PLAY ACTIVITY BEFORE LOCKING IT
     */
    private int originalScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Set to false when the dashboard explanation step is reached
     */
    boolean shouldDrawAttentionToDashboard = true;
    /**
     * Fetched from QcmMaker in onPrepare and used only in onFinished to log the result; a null
     * value skips logging.
     */
    AnalyticsTracker analytics;
    /**
     * This contains the runnable to pause the game after 5 seconds
     */
    protected Runnable pauseGameRunnable = new Runnable() {
        @Override
        public void run() {
            // Pauses the shared QRunner singleton; the dashboard explanation dialog resumes it
            // when closed.
            QRunner.getInstance().pause();
        }
    };
    /**
     * Holds only the most recently posted step action; each post overwrites it, and detachActivity
     * removes it so a delayed step does not run once the activity is gone.
     */
    Runnable toRunRunnable;
    /**
     * Listener of activity lifecycle (execute when activity is created)
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // The bundle is kept from onActivityCreated because onActivityStarted does not receive it.
        // It is used on the first start after creation only, then dropped.
        Bundle savedInstanceState;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Each newly created ExerciseActivity is attached to this onboarding through the
            // manager, and its saved state is kept for the following onActivityStarted.
            if (activity instanceof ExerciseActivity) {
                this.savedInstanceState = savedInstanceState;
                SteppedOnboarding steppedOnboarding = TestCorrectionOverviewOnboarding.this;
                steppedOnboarding.getManager().attachToActivity(steppedOnboarding, ((FragmentActivity) activity));
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (activity instanceof ExerciseActivity) {
                // A recreated activity jumps back to its saved step, for example step 4 saved
                // before a rotation replays the dashboard explanation. The bundle is then cleared
                // so later starts do not replay it. Without a saved step, only an onboarding still
                // at STEP_INITIALIZE is advanced.
                if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_STEP)) {
                    moveToStep(savedInstanceState.getInt(EXTRA_STEP, STEP_GENERAL_PRESENTATION));
                    savedInstanceState = null;
                } else if (getStep() < STEP_GENERAL_PRESENTATION)
                    moveToNextStep();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Saves the step at save time so that the restart path in onActivityStarted can resume
            // from it.
            outState.putInt(EXTRA_STEP, getStep());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * Entered at STEP_WAIT_FOR_EVENT: a drawer opening leads to the dashboard explanation and
     * selecting the last page leads to completion. Both listeners are removed in detachActivity.
     */
    private void beginWaitingForProgressionEvent() {
        ExerciseActivity exerciseActivity = (ExerciseActivity) getActivity();
        // We make it listening to onPageSelected to know when to present TAP TARGET SEQUENCE
        exerciseActivity.addPageChangeListener(this);
        exerciseActivity.addDrawerListener(this);
    }

    /**
     * Clear focus from current view in activity
     *
     * @param activity Activity. If not null
     * @return TRUE if focus has been clear (an element is focused). FALSE otherwise
     */
    private boolean clearFocus(FragmentActivity activity) {
        // Called just before leaving the overview dialog step; returns false when nothing in the
        // activity holds focus.
        View currentView = activity.getCurrentFocus();
        if (currentView != null) {
            currentView.clearFocus();
            return true;
        }
        return false;
    }

    /**
     * Detach activity
     */
    private void detachActivity() {
        // Cancels the pending step action first, then unregisters the drawer and page listeners;
        // runs on activity destruction and again in onFinished.
        if (toRunRunnable != null) {
            removeCallbacks(toRunRunnable);
            toRunRunnable = null;
        }
        ExerciseActivity activity = (ExerciseActivity) getActivity();
        if (activity != null) {
            activity.removeDrawerListener(this);
            activity.removePageChangeListener(this);
        }
    }

    /**
     * An ExerciseActivity releases itself. Any other activity is first removed from QRunner's
     * state listeners, if it is one, before the shared runner is released.
     */
    private void releaseExercise(FragmentActivity activity) {
        if (activity instanceof ExerciseActivity)
            ((ExerciseActivity) activity).releaseActivity();
        else {
            if (activity instanceof QRunner.StateListener) {
                QRunner.getInstance().unregisterStateListener((QRunner.StateListener) activity);
            }
            QRunner.getInstance().release();
        }
    }

    /**
     * @return TRUE if user should be suggested to play with another play mode.
     * FALSE to force ending the onboarding. If on {@link #DEBUG} mode return always true
     */
    private boolean shouldSuggestToPlayToAnotherPlayMode() {
        // DEBUG forces true. Otherwise this is true while the overview of another play mode
        // (challenge or exam) is not recorded as completed under GROUP.
        return DEBUG || !OnboardingManager.isCompleted(GROUP, PLayChallengeOverviewOnboarding.NAME) || !OnboardingManager.isCompleted(GROUP, PLayExamOverviewOnboarding.NAME);
    }

    /**
     * The toast is shown immediately, and onStartPlayerForAnotherPlayMode runs
     * DURATION_LATENCY_DEFAULT (800 ms) later on the same activity.
     */
    private void startPlayerForAnotherPlayMode(final FragmentActivity activity) {
        ToastUtils.makeToastFromResource(activity, ResourceIds.message_starting_another_play_mode, Toast.LENGTH_SHORT).show();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                onStartPlayerForAnotherPlayMode(activity);
            }
        }, DURATION_LATENCY_DEFAULT);
    }

    /**
     * Start tap target presentation.<br/>
     */
    protected void beginTapTargetCompletion() {
        // Entered at STEP_COMPLETION. Without a completion target view it returns silently,
        // leaving orientation unlocked and the step unchanged.
        final FragmentActivity activity = getActivity();
        final View targetView = activity.findViewById(ResIdsBlockF.completion_target);
        if (targetView == null)
            return;
        // Orientation is locked before the sequence because a rotation would recreate the activity
        // and the targeted view; onSequenceFinish restores it.
        lockScreenOrientation();
        TapTargetSequence tapTargetSequence = new TapTargetSequence(activity);

        List<TapTarget> targets = new ArrayList<>();
        // Target radius is a third of the view width, for example 96 px wide gives 32 px; a view
        // not yet laid out has width 0.
        targets.add(TapTarget.forView(targetView, activity.getString(ResourceIds.title_completion), activity.getString(ResourceIds.description_completion))
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.onboarding_target)
                .targetCircleColor(android.R.color.white)
                .targetRadius(targetView.getWidth() / 3)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(targetView.getId()));
        // continueOnCancel lets a cancelled target still lead to onSequenceFinish, so orientation
        // is restored either way.
        tapTargetSequence.targets(targets)
                .continueOnCancel(true)
                .listener(new TapTargetSequence.Listener() {

                    @Override
                    public void onSequenceFinish() {
                        restoreScreenOriginalOrientation();
                    }

                    @Override
                    public void onSequenceStep(TapTarget last, boolean targetClicked) {
                        // CLICK ON NAVIGATION PERMIT TO LAUNCH TAP TARGET PRESENTATION ON NAVIGATION DRAWER
                        if (targetClicked && last.id() == ResIdsBlockF.navigation)
                            ((ExerciseActivity) getActivity()).toggleNavigation();
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                    }
                });
        tapTargetSequence.start();
    }

    /**
     * Start tap target presentation.<br/>
     * After all tap target are done, move to the next step. If the activity is not available,
     * notify onboarding it has finished with {@link #STEP_DASHBOARD_EXPLANATION}
     */
    protected void beginTapTargetPresentation() {
        // WE WAIT 5 SECONDS BEFORE PAUSING THE GAME
        postDelayed(pauseGameRunnable, 5000L);
        final FragmentActivity activity = getActivity();
        // A missing or finishing activity ends the onboarding with STEP_DASHBOARD_EXPLANATION as
        // the result; the pause runnable has already been posted by then.
        if (activity == null || activity.isFinishing()) {
            notifyFinished(STEP_DASHBOARD_EXPLANATION);
            return;
        }
        final View timeManager = activity.findViewById(ResIdsBlockF.time_manager);
        Toolbar toolbar = (Toolbar) activity.findViewById(ResIdsBlockF.toolbar);
        // Without a time manager view the method returns without finishing or advancing, so the
        // onboarding stays at this step.
        if (timeManager == null)
            return;
        lockScreenOrientation();
        // The toolbar title view's id becomes the id of the navigation target; the toolbar lookup
        // assumes the layout provides one.
        TextView navigationTextView = (TextView) LayoutManagerFactory.getTitleView(toolbar);
        TapTargetSequence tapTargetSequence = new TapTargetSequence(activity);

        TapTarget navigationTapTarget = TapTarget.forToolbarMenuItem(toolbar, ResIdsBlockF.navigation, activity.getString(ResourceIds.title_dashboard), activity.getString(ResourceIds.description_navigation))
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.onboarding_target)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(navigationTextView.getId());

        TapTarget managerTapTarget = TapTarget.forView(timeManager, activity.getString(ResourceIds.title_time_manager), activity.getString(ResourceIds.description_time_manager))
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.onboarding_target)
                .targetCircleColor(android.R.color.white)
                .targetRadius(timeManager.getWidth() / 3)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(timeManager.getId());

        // Targets run in the order given, navigation first and then the time manager.
        tapTargetSequence.targets(navigationTapTarget, managerTapTarget)
                .continueOnCancel(true)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                    }

                    @Override
                    public void onSequenceFinish() {
                        // WE REMOVE CALLBACK IF SEQUENCE ENDED BEFORE THE GAME WAS PAUSED
                        removeCallbacks(pauseGameRunnable);
                        restoreScreenOriginalOrientation();
                        moveToNextStep();
                    }

                    @Override
                    public void onSequenceStep(TapTarget last, boolean targetClicked) {

                    }
                });
        // WE START SEQUENCE
        tapTargetSequence.start();
    }

    /**
     * Display a dialog explaining the purpose of the DATA DASHBOARD
     */
    protected CommonDialog displayDashboardExplanation() {
        // The runner stays paused while the dialog is open, and any button result resumes it.
        // Because the dialog cannot be cancelled by touch or back, a button is the only way out.
        QRunner.getInstance().pause();
        final FragmentActivity activity = getActivity();
        CommonDialog dialog = MessageDialog.showDialogWithCallback(activity, ResIdsBlockE.ic_dialog_onboarding, activity.getString(ResourceIds.title_dashboard), activity.getString(ResourceIds.message_dashboard_explanation), new CompletionCallback<Integer>() {
            @Override
            public void onComplete(Integer result) {
                QRunner.getInstance().resume();
            }
        });
        dialog.enableLinks();
        dialog.setLockOrientation(true);
        dialog.setCancelableOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Display a dialog suggesting to discover another play mode. Accepting releases the current exercise
     * and launches the player in another play mode, otherwise the activity is finished.
     */
    protected CommonDialog displayExitDiscoverAnotherPlayMode(final FragmentActivity activity) {
        // A positive result releases the current exercise and launches another play mode; any
        // other result finishes the activity.
        CommonDialog dialog = MessageDialog.showDialogWithButtons(activity, ResIdsBlockE.ic_dialog_onboarding,
                activity.getString(ResourceIds.title_discover_play_mode),
                activity.getString(ResourceIds.message_discover_play_mode, activity.getString(ResourceIds.label_challenge_mode), activity.getString(ResourceIds.label_exam_mode)),
                new String[]{
                        activity.getString(ResourceIds.action_discover),
                        activity.getString(ResourceIds.action_cancel)},
                new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer result) {

                        if (result != Dialog.BUTTON_POSITIVE)
                            activity.finish();
                        else {
                            releaseExercise(activity);
                            startPlayerForAnotherPlayMode(activity);
                        }
                    }
                });
        // Orientation lock and non-cancelable settings force an explicit choice through the
        // buttons, so onComplete always decides the outcome.
        dialog.setLockOrientation(true);
        dialog.setCancelableOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * <strong><em>Show a fake dialog confirming test cancellation</em></strong>.
     *
     * @param dialog This dialog must be an instance of {@link AlertDialog}. If not method return instantly.<br/>
     *               Positive button validates the cancellation (display discover another play mode)
     */
    protected void displayFakeTestCancellationDialog(Dialog dialog) {
        // The dialog shown by the player is not replaced; only its positive button's click
        // listener is swapped, which also drops AlertDialog's automatic dismissal. That is why the
        // listener cancels the dialog itself.
        if (!(dialog instanceof AlertDialog))
            return;
        AlertDialog alertDialog = (AlertDialog) dialog;
        final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final FragmentActivity activity = getActivity();
                    // With another mode to suggest, the discover dialog is shown. Otherwise the
                    // onboarding is finished and the activity closed. The cancel below runs in
                    // every case, even when the activity is gone.
                    if (activity != null && !activity.isFinishing()) {
                        if (shouldSuggestToPlayToAnotherPlayMode()) {
                            displayExitDiscoverAnotherPlayMode(activity);
                        } else {
                            // ON peut terminer l'activité
                            notifyFinished(2);
                            activity.finish();
                        }
                    }
                    dialog.cancel();
                }
            });
        }
    }

    /**
     * <em>Show a fake dialog displaying exam result and suggesting to discover another player mode.</em>
     *
     * @param dialog This dialog must be an instance of {@link AlertDialog}. If not method return instantly.<br/>
     *               Positive button closes the exercise (or displays discover another play mode) <br/>
     *               Neutral button replays the test (or displays discover another play mode)
     */
    protected void displayFakeTestScoringDialog(Dialog dialog) {
        // The activity is captured once, when the scoring dialog arrives, and the button listeners
        // use that instance later.
        if (!(dialog instanceof AlertDialog))
            return;
        final FragmentActivity activity = getActivity();
        final AlertDialog alertDialog = (AlertDialog) dialog;
        final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (positiveButton != null) {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming the score closes the exercise unless another play mode should be
                    // suggested, in which case the discover dialog replaces the exit.
                    dialog.cancel();
                    if (!shouldSuggestToPlayToAnotherPlayMode()) {
                        if (activity != null)
                            activity.finish();
                    } else displayExitDiscoverAnotherPlayMode(activity);
                }
            });
        }
        if (neutralButton != null) {
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replay either resets the started test, or shows a toast and finishes when no
                    // test was started or no test manager exists. When another mode should be
                    // suggested, the replay discover dialog is shown instead.
                    dialog.cancel();
                    if (!shouldSuggestToPlayToAnotherPlayMode()) {
                        if (activity != null) {
                            TestManager testManager = QRunner.getInstance().getTestManager();
                            if (testManager == null || !testManager.wasTestStarted()) {
                                ToastUtils.makeToastFromResource(activity, StringRes.message_test_not_started, Toast.LENGTH_LONG).show();
                                activity.finish();
                            } else testManager.resetTest();
                        }
                    } else displayReplayDiscoverAnotherPlayMode(activity);
                }
            });
        }
    }

    /**
     * Display an explanation with play mode on how to find compact dashboard view overview
     *
     * @return Dialog displayed
     */
    protected CommonDialog displayOverviewExplanation() {
        // Registering as a runner state listener here lets onResetRunner end the onboarding once
        // the overview has been presented.
        QRunner.getInstance().registerStateListener(this, 0);
        final FragmentActivity activity = getActivity();
        // The two message parts are joined with HTML line breaks, and the dialog then has
        // enableLinks called on it.
        String message = activity.getString(ResourceIds.message_overview_explanation) + "<br/><br/>" + activity.getString(ResourceIds.message_overview_hint);
        CommonDialog dialog = MessageDialog.showDialogWithButtons(activity, ResIdsBlockE.ic_dialog_onboarding, activity.getString(ResourceIds.title_overview), message,
                new String[]{activity.getString(ResourceIds.action_continue)},
                new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(final Integer result) {
                        // The dialog has a single continue button; any result other than positive
                        // ends the onboarding with STEP_DASHBOARD_EXPLANATION as the result.
                        if (result != Dialog.BUTTON_POSITIVE)
                            notifyFinished(STEP_DASHBOARD_EXPLANATION);
                        else {
                            // The step advances after 200 ms and only if the activity is still
                            // alive. The runnable is stored in toRunRunnable so detachActivity can
                            // cancel it.
                            postDelayed(toRunRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (activity.isFinishing()) {
                                        notifyFinished(2);
                                        return;
                                    }
                                    clearFocus(activity);
                                    moveToNextStep();
                                }
                            }, 200L);
                        }
                    }
                });
        dialog.enableLinks();
        dialog.setLockOrientation(true);
        dialog.setCancelableOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * On test replay request<br/>
     * Display a dialog suggesting to discover another play mode. Accepting releases the current exercise
     * and launches the player in another play mode, otherwise the exercise is reset.
     */
    protected void displayReplayDiscoverAnotherPlayMode(final FragmentActivity activity) {
        // A positive result releases the exercise and launches another play mode. Otherwise the
        // same exercise is reset through the activity when it is an ExerciseActivity, or through
        // the runner singleton.
        CommonDialog dialog = MessageDialog.showDialogWithButtons(activity, ResIdsBlockE.ic_dialog_onboarding,
                activity.getString(ResourceIds.title_discover_play_mode),
                activity.getString(ResourceIds.message_discover_play_mode, activity.getString(ResourceIds.label_challenge_mode), activity.getString(ResourceIds.label_exam_mode)),
                new String[]{
                        activity.getString(ResourceIds.action_discover),
                        activity.getString(ResourceIds.action_cancel)},
                new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        if (result == Dialog.BUTTON_POSITIVE) {
                            releaseExercise(activity);
                            startPlayerForAnotherPlayMode(activity);
                        } else {
                            if (activity instanceof ExerciseActivity)
                                ((ExerciseActivity) activity).reset();
                            else QRunner.getInstance().reset();
                        }
                    }
                });
        dialog.setLockOrientation(true);
        dialog.setCancelableOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    protected AnalyticsTracker getAnalytics() {
        return analytics;
    }

    protected QPackage getTargetQPackage() {
        return targetQPackage;
    }

    /**
     * Lock screen orientation
     */
    protected void lockScreenOrientation() {
        // DeviceUtils returns the orientation in effect before locking, kept so
        // restoreScreenOriginalOrientation can put it back.
        originalScreenOrientation = DeviceUtils.lockScreenOrientation(getActivity());
    }

    @Override
    protected void onActivityDestroyed(Activity activity) {
        // Only detaches listeners and the pending action; onStarted disables finishing on
        // destruction so the tour survives recreation, and the lifecycle callbacks reattach it.
        detachActivity();
    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // The drawer listener is removed so reopening the drawer does not replay the dashboard
        // step; the page listener stays registered, so reaching the last page can still start
        // completion.
        moveToStep(STEP_DASHBOARD_EXPLANATION);
        ((ExerciseActivity) getActivity()).removeDrawerListener(this);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public boolean onEvent(String name, EventArgs args) {
        // Events arrive from the "exercise.signal" subscription. The variable at index 1 names the
        // signal and index 2 carries the player's dialog when there is one. Fewer than two
        // variables or an empty name is ignored.
        String eventName = args.length() < 2 ? null : args.getStringVariable(1);
        if (TextUtils.isEmpty(eventName))
            return false;
        switch (eventName) {
            case "test_request_cancellation":
                Dialog cancellationDialog = (Dialog) args.getVariable(2);
                if (cancellationDialog != null)
                    displayFakeTestCancellationDialog(cancellationDialog);
                break;
            // The scoring dialog's buttons are rewired first, then the onboarding finishes at
            // once; the listeners already set on the dialog keep working after that.
            case "test_end_scoring":
                Dialog dialog = (Dialog) args.getVariable(2);
                if (dialog != null)
                    displayFakeTestScoringDialog(dialog);
                notifyFinished(2);
                break;
            case "test_end_message_only":
                notifyFinished(2);
                break;
        }
        // Always returns false, whatever the event.
        return false;
    }

    /**
     * The runner state callbacks here all return false and do nothing; among them only
     * onResetRunner acts.
     */
    @Override
    public boolean onFinishRunning(QPackage qpack, Test test) {
        return false;
    }

    @Override
    protected boolean onFinished(int result) {
        // Logs the result when analytics is available, then undoes every registration in turn
        // before the base class handles the result. Those are the activity listeners and pending
        // action, the runner state listener, the lifecycle callbacks and the analytics
        // subscription.
        AnalyticsTracker analytics = this.analytics;
        if (analytics != null)
            analytics.logObdgDefault(this, result);
        detachActivity();
        QRunner.getInstance().unregisterStateListener(this);
        QcmMaker.getInstance().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        Analytics.getInstance().unsubscribe(this);
        return super.onFinished(result);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Only the last page triggers completion; with 10 exercises that is position 9. Any exception,
     * such as a cast or null failure, is reported through notifyFailed.
     */
    @Override
    public void onPageSelected(int position) {
        try {
            ExerciseActivity exerciseActivity = (ExerciseActivity) getActivity();
            // WE MOVE TO INTRODUCE [CONFRMATION/VALIDATE EXAM] BUTTON
            if (position == exerciseActivity.getExercises().size() - 1)
                moveToStep(STEP_COMPLETION);
        } catch (Exception e) {
            e.printStackTrace();
            notifyFailed(e);
        }
    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] extra) {
        // extra[0] must be a QPackage and extra[1] an Integer to be used; missing or mistyped
        // entries leave targetQPackage null and lastPlayMode at 0.
        this.analytics = QcmMaker.getAnalytics();
        if (extra.length > 0 && extra[0] != null && extra[0] instanceof QPackage)
            targetQPackage = (QPackage) extra[0];
        if (extra.length > 1 && extra[1] != null && extra[1] instanceof Integer) {
            lastPlayMode = IconUtils.toInt(extra[1]);
        }
        return super.onPrepare(activity, extra);
    }

    @Override
    public void onReset() {

    }

    @Override
    public boolean onResetRunner(QPackage qpack, Test test) {
        // Any reset of the runner ends the onboarding.
        notifyFinished(2);
        return false;
    }

    @Override
    public boolean onRunCanceled(QPackage qpack, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerPaused(QPackage pack, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerPrepare(String profile) {
        return false;
    }

    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult result) {
        return false;
    }

    @Override
    public boolean onRunnerResume(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerTimeTick(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise item, int position) {
        return false;
    }

    @Override
    public boolean onRunningTimeOut(QPackage qPackage, Test test) {
        return false;
    }

    /**
     * The package is prepared with QuizActivity when lastPlayMode is 0 and with ExerciseActivity
     * otherwise. The launch callback shows a toast and starts that same class through
     * ActivityLauncher.
     */
    protected void onStartPlayerForAnotherPlayMode(final FragmentActivity oldExerciseActivity) {
        // WE START PLAY ACTIVITY
        PlayFlow playLauncher = QcmMaker.getInstance().createPlayFlow().prepare(getTargetQPackage());
        if (this.lastPlayMode == 0) {
            playLauncher.setActivityClass(QuizActivity.class);
        } else playLauncher.setActivityClass(ExerciseActivity.class);

        // ON LAUNCH, THE OLD ACTIVITY IS FINISHED AND THE NEXT ONBOARDING IS STARTED
        playLauncher.setLaunchCallback(new PlayFlow.LaunchCallback() {
                @Override
                public boolean onLaunch(final PlayFlow.LaunchInfo launcher) {
                    ToastUtils.makeToastFromResource(oldExerciseActivity, ResourceIds.message_play_mode_launched, Toast.LENGTH_SHORT).show();
                    // Once the new activity runs, the old one is finished and the next overview
                    // onboarding is started on the new activity with the same DEBUG flag and
                    // package.
                    ActivityLauncher.launch(QcmMaker.getInstance(), lastPlayMode == 0 ? QuizActivity.class : ExerciseActivity.class, new ActivityLauncher.RunCallback() {
                        @Override
                        public void onRun(Activity context, int requestCode) {
                            oldExerciseActivity.finish();
                            // NEXT ONBOARDING DEPENDS ON LAST PLAY MODE
                            OnboardingManager.getInstance().start(
                                    (FragmentActivity) context,
                                    GROUP,
                                    lastPlayMode == 0 ? PLayChallengeOverviewOnboarding.NAME : PLayExamOverviewOnboarding.NAME,
                                    DEBUG,
                                    targetQPackage);
                        }
                    }, ActivityLauncher.DEFAULT_FLAGS);
                    // The launch callback always returns false after scheduling the launch.
                    return false;
                }
            }).launch(oldExerciseActivity);
    }

    @Override
    public boolean onStartRunning(QPackage qpack, Test test) {
        return false;
    }

    @Override
    protected void onStarted(FragmentActivity activity) {
        super.onStarted(activity);
        setFinishOnActivityDestroyedEnable(false);
        Analytics.getInstance().subscribe(this, "exercise.signal");
    }

    @Override
    void onStepChanged(int prev, int current) {
        switch (current) {
            case STEP_INITIALIZE:
                // Initialization registers the lifecycle callbacks and advances immediately
                // without waiting for an activity event.
                QcmMaker.getInstance().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
                moveToNextStep();
                break;
            case STEP_GENERAL_PRESENTATION:
                postDelayed(toRunRunnable = new Runnable() {
                    @Override
                    public void run() {
                        displayOverviewExplanation();
                    }
                }, 1000);
                break;
            case STEP_TAP_TARGET_PRESENTATION_1:
                // The runner is resumed on entering this step, and the tap targets begin one
                // second later.
                QRunner.getInstance().resume();
                postDelayed(toRunRunnable = new Runnable() {
                    @Override
                    public void run() {
                        beginTapTargetPresentation();
                    }
                }, 1000);
                break;
            case STEP_WAIT_FOR_EVENT:
                beginWaitingForProgressionEvent();
                break;
            case STEP_DASHBOARD_EXPLANATION:
                // Clears the flag read through shouldDrawAttentionToDashboard once the dashboard
                // is being explained.
                shouldDrawAttentionToDashboard = false;
                postDelayed(toRunRunnable = new Runnable() {
                    @Override
                    public void run() {
                        displayDashboardExplanation();
                    }
                }, 500);
                break;
            case STEP_COMPLETION:
                postDelayed(toRunRunnable = new Runnable() {
                    @Override
                    public void run() {
                        beginTapTargetCompletion();
                    }
                }, 1000L);
                break;
        }
    }

    /**
     * Restore screen original orientation
     */
    protected void restoreScreenOriginalOrientation() {
        // Orientation is restored only while the current activity is an ExerciseActivity that is
        // not finishing.
        if (getActivity() instanceof ExerciseActivity && !getActivity().isFinishing()) {
            getActivity().setRequestedOrientation(originalScreenOrientation);
        }
    }

    /**
     * Lets callers override the flag that the dashboard step clears.
     */
    protected void setShouldDrawAttentionToDashboard(boolean shouldDrawAttentionToDashboard) {
        this.shouldDrawAttentionToDashboard = shouldDrawAttentionToDashboard;
    }

    /**
     * @return TRUE if attention should be drawn to the dashboard
     */
    protected boolean shouldDrawAttentionToDashboard() {
        return shouldDrawAttentionToDashboard;
    }
}
