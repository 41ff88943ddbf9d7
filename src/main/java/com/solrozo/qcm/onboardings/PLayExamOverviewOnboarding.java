/*
 * Runs a stepped walkthrough of the exam play screen. Dialogs and tap-target highlights introduce
 * the toolbar, the action button and the dashboard drawer, while the shared QRunner is paused and
 * resumed so the test does not run under an overlay. Each step change lands in onStepChanged,
 * which schedules the matching display method on a delay and keeps the pending task in
 * toRunRunnable so detaching or the end of a run can cancel it. Later steps come from the exercise
 * screen itself: opening the drawer, reaching the last exercise page, and "exercise.signal" events
 * that let it take over the cancellation and scoring dialogs. Application lifecycle callbacks
 * attach it to a newly created ExerciseActivity and carry the step across instance-state saving,
 * and onFinished removes these registrations.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.analytics.AnalyticsTracker;

import app.dialog.CommonDialog;
import app.dialogs.MessageDialog;
import app.promise.CompletionCallback;
import app.res2.StringRes;
import resources.ColorIds;
import resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.core.uis.views.LayoutManagerFactory;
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

import java.util.ArrayList;
import java.util.List;

import utils.DeviceUtils;

import events.ActivityNavigator;
import app.events.Analytics;
import app.events.EventArgs;

import com.android.qmaker.core.app.editor.PlayFlow;

public class PLayExamOverviewOnboarding extends SteppedOnboarding implements ViewPager.OnPageChangeListener,
        DrawerLayout.DrawerListener, QRunner.StateListener, Analytics.EventListener {

    /**
     * GROUP and NAME identify this walkthrough to OnboardingManager. The same group is also used
     * to check for and launch PLayChallengeOverviewOnboarding.
     */
    public static String GROUP = "exercise";

    public static String NAME = "overview_exam";

    /**
     * When true, both shouldSuggest checks return true even if the related walkthrough was already
     * shown. The flag is also passed to OnboardingManager.show for the walkthroughs started from
     * here.
     */
    static boolean DEBUG = false;

    /**
     * Step values are compared in order. onActivityStarted tests for a step below
     * STEP_GENERAL_PRESENTATION, and the display callbacks use moveToNextStep to pass from one
     * step to the following one. STEP_DASHBOARD_EXPLANATION and STEP_COMPLETION are entered
     * through moveToStep from the drawer and page listeners.
     */
    public static final int STEP_INITIALIZE = 0;

    public static final int STEP_GENERAL_PRESENTATION = 1;

    public static final int STEP_TAP_TARGET_PRESENTATION_1 = 2;

    public static final int STEP_PRESENTATION_END = 3;

    public static final int STEP_WAIT_FOR_EVENT = 4;

    public static final int STEP_DASHBOARD_EXPLANATION = 5;

    public static final int STEP_COMPLETION = 6;

    /**
     * Bundle key under which onActivitySaveInstanceState stores the current step, so a recreated
     * ExerciseActivity restarts at that step.
     */
    static final String EXTRA_STEP = "PLayExamOverviewOnboarding.STEP";

    /**
     * Delay in milliseconds between the "starting other play mode" toast and the launch of that
     * mode.
     */
    private static final long DURATION_LATENCY_DEFAULT = 800;

    /**
     * Delay in milliseconds after an onboarding dialog closes before focus is cleared and the next
     * step begins.
     */
    private static final long DURATION_LATENCY_PLAY_MODE_PRESENTATION = 200;

    /**
     * Set in onPrepare and may be null, which onFinished checks before logging.
     */
    AnalyticsTracker analytics;

    /**
     * It stays unspecified until lockScreenOrientation records the real orientation.
     */
    private int originalScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Holds the most recently posted delayed task. Each postDelayed here overwrites it, so
     * detachActivity and onFinishRunning can cancel only the latest one.
     */
    Runnable toRunRunnable;

    /**
     * Cleared when the drawer is opened during STEP_WAIT_FOR_EVENT. While it is true, the
     * completion sequence adds a dashboard target.
     */
    boolean shouldDrawAttentionToDashboard = true;

    /**
     * Package taken from onPrepare's args[0] and stays null if that argument is not a QPackage. It
     * is passed on when launching the other play mode and the correction walkthrough.
     */
    QPackage targetQPackage;

    /**
     * Posted 5 s after the toolbar and action tap-target sequence starts, and removed when that
     * sequence finishes. If the user takes longer, the runner stays paused, and
     * STEP_PRESENTATION_END then shows the ending message, whose dismissal resumes it.
     */
    protected Runnable pauseGameRunnable = new Runnable() {
        @Override
        public void run() {
            QRunner.getInstance().pause();
        }
    };

    /**
     * Registered at STEP_INITIALIZE only when the current activity is not an ExerciseActivity, so
     * the walkthrough attaches to the next ExerciseActivity created. onStarted also calls its
     * onActivityStarted directly, and onFinished unregisters it.
     */
    private Application.ActivityLifecycleCallbacks mActivityActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // Bundle kept from onActivityCreated until onActivityStarted, so the saved step is
        // restored only after the activity is attached.
        Bundle savedInstanceState;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (activity instanceof ExerciseActivity) {
                this.savedInstanceState = savedInstanceState;
                // Attaches the walkthrough to the new exercise screen before onActivityStarted
                // decides which step to show.
                getManager().attach(PLayExamOverviewOnboarding.this, (FragmentActivity) activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (activity instanceof ExerciseActivity) {
                // A recreated activity restores its saved step, and the bundle is dropped so a
                // later start does not restore it again. A fresh start below
                // STEP_GENERAL_PRESENTATION moves one step on, for example 0 to 1, which schedules
                // the overview dialog.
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
            // The step is saved for every activity, but only starts of an ExerciseActivity read it
            // back.
            outState.putInt(EXTRA_STEP, getStep());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };


    /**
     * Returns whether a focused view existed, though callers ignore the result. It runs just
     * before the runner resumes or the next step starts.
     */
    private boolean clearFocus(final FragmentActivity activity) {
        View v = activity.getCurrentFocus();
        if (v != null) {
            v.clearFocus();
            return true;
        }

        return false;
    }

    /**
     * Cancels the pending delayed task and removes the page and drawer listeners added at
     * STEP_WAIT_FOR_EVENT. Used both when the activity is destroyed and when the walkthrough
     * finishes.
     */
    private void detachActivity() {
        if (toRunRunnable != null) {
            removeCallbacks(toRunRunnable);
            toRunRunnable = null;
        }

        final ExerciseActivity exerciseActivity = (ExerciseActivity) getActivity();
        if (exerciseActivity != null) {
            exerciseActivity.removeDrawerListener(PLayExamOverviewOnboarding.this);
            exerciseActivity.removePageChangeListener(PLayExamOverviewOnboarding.this);
        }
    }

    protected QPackage getTargetQPackage() {
        return targetQPackage;
    }

    /**
     * An ExerciseActivity releases itself. Any other activity is first unregistered from the
     * runner if it listens to it, and then the runner itself is released.
     */
    private void releaseExercise(FragmentActivity exerciseActivity) {
        if (exerciseActivity instanceof ExerciseActivity)
            ((ExerciseActivity) exerciseActivity).releaseActivity();

        else {
            if (exerciseActivity instanceof QRunner.StateListener) {
                QRunner.getInstance().unregisterStateListener((QRunner.StateListener) exerciseActivity);
            }

            QRunner.getInstance().release();
        }
    }

    /**
     * Records the current orientation through DeviceUtils, so restoreScreenOriginalOrientation can
     * reapply it after a tap-target sequence.
     */
    protected void lockScreenOrientation() {
        originalScreenOrientation = DeviceUtils.getScreenOrientation(getActivity());

    }

    /**
     * Finishing on destroy is disabled in onStarted, so here the walkthrough only detaches. This
     * keeps pending tasks and listeners from reaching the destroyed screen.
     */
    @Override
    protected void onActivityDestroyed(Activity activity) {
        detachActivity();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    /**
     * Reached only after beginWaitingForProgressionEvent added this listener. The listener is
     * removed at once, so the dashboard explanation is shown only on the first opening.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        moveToStep(STEP_DASHBOARD_EXPLANATION);
        ((ExerciseActivity) getActivity()).removeDrawerListener(PLayExamOverviewOnboarding.this);

    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    /**
     * Subscribed to "exercise.signal" in onStarted. Variable 1 names the signal and variable 2
     * carries the screen's dialog, and the method returns false in every case.
     */
    @Override
    public boolean onEvent(String id, EventArgs args) {
        final String what = args.getStringVariable(1);
        if (TextUtils.isEmpty(what))
            return false;

        switch (what) {
            // The cancel dialog's confirm button is taken over only while the other-play-mode
            // walkthrough has not been shown, or in DEBUG.
            case "test_request_cancellation": {
                Dialog d = (Dialog) args.getVariable(2);
                if (d != null && shouldSuggestToPlayToAnotherPlayMode())
                    displayFakeTestCancellationDialog(d);
            }
            break;
            // The scoring dialog's buttons are rerouted, then the walkthrough ends with done step
            // 2. The rerouted handlers still work afterwards because each holds its own activity
            // reference.
            case "test_end_scoring": {
                Dialog d = (Dialog) args.getVariable(2);
                if (d != null)
                    displayFakeTestScoringDialog(d);

                notifyFinished(2);
            }
            break;
            // A test that ends with only a message also ends the walkthrough at done step 2.
            case "test_end_message_only":
                notifyFinished(2);
                break;
        }
        return false;
    }

    /**
     * When a run ends, the pending delayed display is dropped so it cannot open over the finished
     * test.
     */
    @Override
    public boolean onFinishRunning(QPackage qPackage, Test test) {
        if (toRunRunnable != null)
            removeCallbacks(toRunRunnable);

        return false;
    }

    /**
     * Logs the done step when analytics exists, then removes the listeners, the runner
     * registration, the lifecycle callbacks and the analytics subscription before the base class
     * handles the finish.
     */
    @Override
    protected boolean onFinished(int doneStep) {
        if (analytics != null)
            analytics.logObdgDefault(this, doneStep);

        detachActivity();
        QRunner.getInstance().unregisterStateListener(this);
        QcmMaker.getInstance().unregisterActivityLifecycleCallbacks(mActivityActivityLifecycleCallbacks);
        Analytics.getInstance().unsubscribe(this);

        return super.onFinished(doneStep);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Reaching the last page starts the completion highlights; for example, position 4 of 5
     * exercises qualifies. A failure such as a null or non-exercise activity is printed and
     * reported through notifyFailed.
     */
    @Override
    public void onPageSelected(int position) {
        try {
            ExerciseActivity quizActivity = (ExerciseActivity) getActivity();
            if (position == quizActivity.getExercises().size() - 1) {
                moveToStep(STEP_COMPLETION);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyFailed(e);
        }
    }

    /**
     * Only a non-null QPackage in args[0] becomes the target package.
     */
    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] args) {
        analytics = QcmMaker.getAnalytics();

        if (args.length > 0 && args[0] != null && args[0] instanceof QPackage)
            targetQPackage = (QPackage) args[0];

        return super.onPrepare(activity, args);
    }

    @Override
    public void onReset() {

    }

    @Override
    public boolean onResetRunner(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunCanceled(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerPaused(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerPrepare(String target) {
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
    public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise,
                                            int index) {
        return false;

    }

    @Override
    public boolean onRunningTimeOut(QPackage qPackage, Test test) {
        return false;
    }

    /**
     * Builds a play flow for the target package that opens QuizActivity. On launch it shows a
     * toast and navigates there. Once the new activity runs, the current one is finished and the
     * challenge walkthrough starts on the new activity with the same package.
     */
    protected void onStartPlayerForAnotherPlayMode(final FragmentActivity currentActivity) {
        QcmMaker.getInstance().createPlayFlow().withPackage(getTargetQPackage())
                .toActivity(QuizActivity.class).withListener(new PlayFlow.LaunchListener() {
                    @Override
                    public boolean onLaunch(PlayFlow.LaunchEvent launchInfo) {
                        ToastUtils.makeToastFromResource(currentActivity, ResourceIds.message_launching_play_mode, Toast.LENGTH_SHORT).show();
                        ActivityNavigator.navigate(QcmMaker.getInstance(), QuizActivity.class, new ActivityNavigator.NavigationCallback() {
                            @Override
                            public void onRun(Activity activity, int reqCode) {
                                currentActivity.finish();
                                OnboardingManager.getInstance().show((FragmentActivity) activity,
                                        GROUP, PLayChallengeOverviewOnboarding.NAME,
                                        DEBUG, targetQPackage);
                            }
                        }, ActivityNavigator.DEFAULT_FLAGS);

                        return false;
                    }
                }).start(currentActivity);
    }

    /**
     * While STEP_GENERAL_PRESENTATION shows the overview dialog, a test that starts running is
     * paused at once. STEP_TAP_TARGET_PRESENTATION_1 resumes it.
     */
    @Override
    public boolean onStartRunning(QPackage qPackage, Test test) {
        if (getStep() == STEP_GENERAL_PRESENTATION)
            QRunner.getInstance().pause();

        return false;
    }

    /**
     * Starts the correction walkthrough for the target package on the given activity.
     */
    protected void onStartShowingCorrection(final FragmentActivity activity) {
        OnboardingManager.getInstance().show(activity, TestCorrectionOverviewOnboarding.GROUP,
                TestCorrectionOverviewOnboarding.NAME, DEBUG, getTargetQPackage(),
                0);
    }

    /**
     * Disables finishing on activity destruction so a screen recreation does not end the
     * walkthrough, then subscribes to exercise signals. On an ExerciseActivity the lifecycle
     * callbacks are never registered, so their start logic is run directly.
     */
    @Override
    protected void onStarted(FragmentActivity activity) {
        super.onStarted(activity);
        setFinishOnActivityDestroyedEnable(false);
        Analytics.getInstance().subscribe(this, "exercise.signal");
        if (activity instanceof ExerciseActivity)
            mActivityActivityLifecycleCallbacks.onActivityStarted(activity);

    }

    /**
     * Each step schedules its display through postDelayed and stores the task in toRunRunnable, so
     * a detach or the end of a run can cancel it.
     */
    @Override
    void onStepChanged(int oldStep, int step) {
        switch (step) {
            case STEP_INITIALIZE:
                // Starting on any other screen means waiting for an ExerciseActivity to be
                // created.
                if (!(getActivity() instanceof ExerciseActivity))
                    QcmMaker.getInstance().registerActivityLifecycleCallbacks(mActivityActivityLifecycleCallbacks);

                break;
            // Shows the completion highlights 1 s after the last page is selected.
            case STEP_COMPLETION:
                postDelayed(toRunRunnable = new Runnable() {
                    @Override
                    public void run() {
                        beginTapTargetCompletion();
                    }
                }, 1000L);
                break;
            case STEP_WAIT_FOR_EVENT:
                beginWaitingForProgressionEvent();
                break;
            case STEP_PRESENTATION_END:
                // The runner is paused here mainly when pauseGameRunnable fired during the
                // tap-target sequence. In that case the ending message follows after 800 ms and
                // resumes the runner; otherwise the walkthrough goes straight to waiting for
                // events.
                if (QRunner.getInstance().isPaused()) //On ne balance cette notification que si le onStartRunning l'a mis en pause.
                    postDelayed(toRunRunnable = new Runnable() {
                        @Override
                        public void run() {
                            displayOverviewEndingMessage();
                        }
                    }, 800L);
                else
                    moveToNextStep();
                break;
            case STEP_TAP_TARGET_PRESENTATION_1: {
                // Resumes the test that onStartRunning held during the overview dialog, then
                // highlights the toolbar and action button after 1 s.
                QRunner.getInstance().resume();
                postDelayed(toRunRunnable = new Runnable() {
                    @Override
                    public void run() {
                        beginTapTargetPresentation();
                    }
                }, 1000L);

            }
            break;

            case STEP_GENERAL_PRESENTATION:
                postDelayed(toRunRunnable = new Runnable() {
                    @Override
                    public void run() {
                        displayOverviewExplanation();
                    }
                }, 1000L);

                break;

            case STEP_DASHBOARD_EXPLANATION:
                // Cleared before the explanation is shown, so a later completion sequence no
                // longer points at the dashboard.
                shouldDrawAttentionToDashboard = false;
                postDelayed(toRunRunnable = new Runnable() {
                    @Override
                    public void run() {
                        displayDashboardExplanation();
                    }
                }, 500L);

                break;
        }
    }

    /**
     * Skipped on a finishing or non-exercise activity. Otherwise it reapplies the orientation
     * recorded by lockScreenOrientation, or unspecified if none was recorded.
     */
    protected void restoreScreenOriginalOrientation() {
        if (getActivity() instanceof ExerciseActivity && !getActivity().isFinishing()) {
            getActivity().setRequestedOrientation(originalScreenOrientation);
        }
    }

    /**
     * Shows a toast first, then launches the other play mode after DURATION_LATENCY_DEFAULT (800
     * ms), keeping the task in toRunRunnable so it can be cancelled.
     */
    private void startPlayerForAnotherPlayMode(final FragmentActivity currentActivity) {
        ToastUtils.makeToastFromResource(currentActivity, ResourceIds.message_starting_other_play_mode, Toast.LENGTH_SHORT).show();

        postDelayed(toRunRunnable = new Runnable() {
                        @Override
                        public void run() {
                            onStartPlayerForAnotherPlayMode(currentActivity);
                        }
                    },
                DURATION_LATENCY_DEFAULT);

    }

    /**
     * Pauses the runner and shows the action button target, plus the dashboard menu item unless
     * the drawer was already opened. Without a live activity the walkthrough ends at done step
     * STEP_WAIT_FOR_EVENT; without the action button it returns with nothing shown.
     */
    protected void beginTapTargetCompletion() {
        final FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            final View fabButton = activity.findViewById(ViewIds.fab);
            final Toolbar toolbar = activity.findViewById(ViewIds.toolbar);
            if (fabButton == null)
                return;

            lockScreenOrientation();
            QRunner.getInstance().pause();
            TextView homeButton = null;
            // The first TextView among the toolbar's direct children only supplies the width used
            // for the dashboard target radius.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View v = toolbar.getChildAt(i);
                if (v instanceof TextView) {
                    homeButton = (TextView) v;
                    break;
                }
            }

            TapTargetSequence sequence = new TapTargetSequence(activity);

            List<TapTarget> list = new ArrayList<>();

            // The target radius is a third of the view width, so a button 168 wide gives 56.
            list.add(TapTarget.forView(fabButton, activity.getString(ResourceIds.onboarding_exam_completion_title), activity.getString(ResourceIds.onboarding_exam_completion_description))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(ColorIds.tap_target_color)
                    .targetCircleColor(android.R.color.white)
                    .targetRadius(fabButton.getWidth() / 3)
                    .transparentTarget(true)
                    .textColor(android.R.color.black)
                    .id(fabButton.getId())
            );

            if (shouldDrawAttentionToDashboard)
                list.add(TapTarget.forToolbarMenuItem(toolbar, ViewIds.action_dashboard, activity.getString(ResourceIds.onboarding_exam_dashboard_title) + "!", activity.getString(ResourceIds.onboarding_exam_dashboard_description))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(ColorIds.tap_target_color)
                        .targetCircleColor(android.R.color.white)
                        .targetRadius(homeButton.getWidth() / 3)
                        .transparentTarget(true)
                        .textColor(android.R.color.black)
                        .id(ViewIds.action_dashboard)
                );


            // continueOnCancel keeps the sequence going when a target is dismissed, so
            // onSequenceFinish still restores orientation and resumes the runner.
            sequence.targets(list)
                    .continueOnCancel(true)
                    .listener(new TapTargetSequence.Listener() {
                        @Override
                        public void onSequenceFinish() {
                            restoreScreenOriginalOrientation();
                            QRunner.getInstance().resume();
                        }

                        @Override
                        public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                            // Tapping the dashboard target toggles the activity's navigation.
                            if (targetClicked && lastTarget.id() == ViewIds.action_dashboard) {
                                if (activity != null && !activity.isFinishing()) {
                                    ((ExerciseActivity) activity).toggleNavigation();
                                }

                            }
                        }

                        @Override
                        public void onSequenceCanceled(TapTarget lastTarget) {

                        }
                    });

            sequence.start();
        } else notifyFinished(STEP_WAIT_FOR_EVENT);

    }

    /**
     * Highlights the toolbar's first TextView and then the action button while the test runs, and
     * pauseGameRunnable stops the test if this takes over 5 s. Without a live activity the
     * walkthrough ends at done step STEP_WAIT_FOR_EVENT; without the action button it returns with
     * nothing shown.
     */
    protected void beginTapTargetPresentation() {
        final FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            final View fabButton = activity.findViewById(ViewIds.fab);
            final Toolbar toolbar = activity.findViewById(ViewIds.toolbar);
            if (fabButton == null)
                return;

            postDelayed(pauseGameRunnable, 5000L);
            lockScreenOrientation();
            TextView homeButton = (TextView) LayoutManagerFactory.findFirstTextView(toolbar);

            TapTargetSequence sequence = new TapTargetSequence(activity);
            sequence.targets(TapTarget.forView(homeButton, activity.getString(ResourceIds.onboarding_exam_toolbar_title), activity.getString(ResourceIds.onboarding_exam_toolbar_description))
                            .dimColor(android.R.color.black)
                            .outerCircleColor(ColorIds.tap_target_color)
                            .targetCircleColor(android.R.color.white)
                            .targetRadius(homeButton.getWidth() / 3)
                            .transparentTarget(true)
                            .textColor(android.R.color.black)
                            .id(homeButton.getId()),
                    TapTarget.forView(fabButton, activity.getString(ResourceIds.onboarding_exam_action_title), activity.getString(ResourceIds.onboarding_exam_action_description))
                            .dimColor(android.R.color.black)
                            .outerCircleColor(ColorIds.tap_target_color)
                            .targetCircleColor(android.R.color.white)
                            .targetRadius(fabButton.getWidth() / 3)
                            .transparentTarget(true)
                            .textColor(android.R.color.black)
                            .id(fabButton.getId())
            )
                    .continueOnCancel(true)
                    .listener(new TapTargetSequence.Listener() {
                        @Override
                        public void onSequenceFinish() {
                            // The delayed pause is dropped once both targets are done, so a quick
                            // user never sees the ending message.
                            removeCallbacks(pauseGameRunnable);

                            restoreScreenOriginalOrientation();
                            // Leads to STEP_PRESENTATION_END, which checks whether the runner was
                            // paused meanwhile.
                            moveToNextStep();
                        }

                        @Override
                        public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                        }

                        @Override
                        public void onSequenceCanceled(TapTarget lastTarget) {

                        }
                    });

            sequence.start();
        } else notifyFinished(STEP_WAIT_FOR_EVENT);

    }

    /**
     * Keeps the test paused while the dashboard is explained. The dialog closes only through its
     * button, since touch outside and back are disabled, and closing it resumes the runner.
     */
    protected CommonDialog displayDashboardExplanation() {
        QRunner.getInstance().pause();
        final FragmentActivity activity = getActivity();
        CommonDialog cd = MessageDialog.showDialogWithCallback(activity,
                DrawableIds.ic_onboarding_dialog, activity.getString(ResourceIds.onboarding_exam_dashboard_explanation_title),
                activity.getString(ResourceIds.onboarding_exam_dashboard_explanation_message), new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        QRunner.getInstance().resume();
                    }
                });
        cd.enableLinks();
        cd.setLockOrientation(true);
        cd.setCancelableOnTouchOutside(false);
        cd.setDismissOnBackPress(false);
        return cd;
    }

    /**
     * Cancels the current run before asking. Yes releases the exercise and starts the other play
     * mode; any other answer finishes the activity.
     */
    protected CommonDialog displayExitDiscoverAnotherPlayMode(final FragmentActivity activity) {
        QRunner.getInstance().cancel();
        CommonDialog cd = MessageDialog.showDialogWithButtons(activity,
                DrawableIds.ic_onboarding_dialog, activity.getString(ResourceIds.onboarding_exam_discover_title),
                activity.getString(ResourceIds.onboarding_exam_discover_play_mode_message, activity.getString(ResourceIds.play_mode_name), activity.getString(ResourceIds.other_play_mode_name)),
                new String[]{activity.getString(ResourceIds.button_positive),
                        activity.getString(ResourceIds.button_negative)}, new CompletionCallback() {
                    @Override
                    public void onComplete(Object result) {
                        if ((Integer) result == DialogInterface.BUTTON_POSITIVE) {
                            // The exercise is released before the 800 ms launch delay starts.
                            releaseExercise(activity);
                            startPlayerForAnotherPlayMode(activity);
                        } else activity.finish();
                    }
                });

        cd.setLockOrientation(true);
        cd.setCancelableOnTouchOutside(false);
        cd.setDismissOnBackPress(false);
        return cd;
    }

    /**
     * Pauses rather than cancels the run. Yes starts the correction walkthrough and refreshes the
     * screen, and the other answer finishes the activity; nothing happens if the activity is
     * already finishing.
     */
    protected CommonDialog displayExitDiscoverCorrection(final FragmentActivity activity) {
        QRunner.getInstance().pause();
        CommonDialog cd = MessageDialog.showDialogWithButtons(activity,
                DrawableIds.ic_onboarding_dialog, activity.getString(ResourceIds.onboarding_exam_discover_title),
                activity.getString(ResourceIds.onboarding_exam_discover_correction_message),
                new String[]{activity.getString(ResourceIds.button_show_correction),
                        activity.getString(ResourceIds.button_negative)}, new CompletionCallback() {
                    @Override
                    public void onComplete(Object result) {
                        if (activity != null && !activity.isFinishing())
                            if ((Integer) result == DialogInterface.BUTTON_POSITIVE) {
                                onStartShowingCorrection(activity);
                                ((ExerciseActivity) activity).refresh();
                            } else activity.finish();
                    }
                });

        cd.setLockOrientation(true);
        cd.setCancelableOnTouchOutside(false);
        cd.setDismissOnBackPress(false);
        return cd;
    }

    /**
     * Dialogs other than AlertDialog are left untouched. Only the confirm button's click listener
     * is replaced: it shows the discover dialog, ends the walkthrough at done step
     * STEP_TAP_TARGET_PRESENTATION_1 and closes the original dialog.
     */
    protected void displayFakeTestCancellationDialog(Dialog dialog) {
        if (!(dialog instanceof AlertDialog))
            return;

        final FragmentActivity activity = getActivity();
        {
            View btn = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            if (btn != null)
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayExitDiscoverAnotherPlayMode(activity);
                        notifyFinished(STEP_TAP_TARGET_PRESENTATION_1);
                        dialog.cancel();
                    }
                });

        }
    }

    /**
     * Reroutes the three buttons of the screen's scoring dialog. A non-alert dialog or a finishing
     * activity leaves them unchanged.
     */
    protected void displayFakeTestScoringDialog(final Dialog dialog) {
        if (dialog == null || !(dialog instanceof AlertDialog))
            return;

        final ExerciseActivity activity = (ExerciseActivity) getActivity();
        if (activity == null || activity.isFinishing())
            return;

        AlertDialog d = (AlertDialog) dialog;

        final View btnPositive = d.getButton(AlertDialog.BUTTON_POSITIVE);
        final View btnNegative = d.getButton(AlertDialog.BUTTON_NEGATIVE);
        final View btnNeutral = d.getButton(AlertDialog.BUTTON_NEUTRAL);

        // Positive offers the correction walkthrough first, then the other play mode, and finishes
        // the activity when both were already shown.
        if (btnPositive != null)
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.cancel();
                    if (shouldSuggestToDisplayCorrection())
                        displayExitDiscoverCorrection(activity);

                    else if (shouldSuggestToPlayToAnotherPlayMode())
                        displayExitDiscoverAnotherPlayMode(activity);

                    else if (activity != null)
                        activity.finish();
                }
            });

        // Negative refreshes the screen and goes straight to the correction walkthrough.
        if (btnNegative != null) {
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    activity.refresh();
                    onStartShowingCorrection(activity);
                }
            });

        }

        // Neutral offers the other play mode with a replay fallback. Otherwise it restarts a test
        // that was started, or leaves the screen with a toast.
        if (btnNeutral != null) {
            btnNeutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (shouldSuggestToPlayToAnotherPlayMode())
                        displayReplayDiscoverAnotherPlayMode(activity);

                    else if (activity != null) {
                        TestManager tm = QRunner.getInstance().getTestManager();
                        // The test manager may be null, and a test that never started is left with
                        // a toast rather than reset.
                        if (tm != null && tm.wasTestStarted())
                            tm.resetTest();
                        else {
                            ToastUtils.makeToastFromResource(activity, StringRes.message_leaving_test, Toast.LENGTH_LONG).show();
                            activity.finish();
                        }
                    }
                }
            });
        }
    }

    /**
     * Registers as runner listener and shows an ending message that closes only through its
     * button. On close, after 200 ms and unless the activity is finishing, it clears focus,
     * resumes the runner and moves to the next step.
     */
    protected CommonDialog displayOverviewEndingMessage() {
        QRunner.getInstance().registerStateListener(this, 0);
        final FragmentActivity activity = getActivity();
        CommonDialog cd = MessageDialog.showDialogWithCallback(activity,
                DrawableIds.ic_onboarding_dialog, activity.getString(ResourceIds.onboarding_exam_ending_title),
                activity.getString(ResourceIds.onboarding_exam_ending_message), new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer v) {
                        postDelayed(toRunRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (activity.isFinishing())
                                                return;

                                            clearFocus(activity);
                                            QRunner.getInstance().resume();
                                            moveToNextStep();
                                        }
                                    },
                                DURATION_LATENCY_PLAY_MODE_PRESENTATION);
                    }
                });
        cd.setLockOrientation(true);
        cd.setCancelableOnTouchOutside(false);
        cd.setDismissOnBackPress(false);
        return cd;
    }

    /**
     * Registers as runner listener first, so onStartRunning can hold a starting test while this
     * dialog is shown. Declining resumes the test and ends at done step STEP_WAIT_FOR_EVENT.
     * Accepting moves on after 200 ms, or ends at done step STEP_TAP_TARGET_PRESENTATION_1 if the
     * activity is finishing by then.
     */
    protected CommonDialog displayOverviewExplanation() {
        QRunner.getInstance().registerStateListener(this, 0);
        final FragmentActivity activity = getActivity();
        CommonDialog cd = MessageDialog.showDialogWithButtons(activity,
                DrawableIds.ic_onboarding_dialog, activity.getString(ResourceIds.onboarding_exam_overview_title),
                activity.getString(ResourceIds.onboarding_exam_overview_message) + "\n\n" + activity.getString(ResourceIds.onboarding_exam_overview_question),
                new String[]{activity.getString(ResourceIds.button_positive), activity.getString(ResourceIds.button_negative)},
                new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer v) {
                        // Any result other than the positive button counts as declining.
                        if (v != DialogInterface.BUTTON_POSITIVE) {
                            QRunner.getInstance().resume();
                            notifyFinished(STEP_WAIT_FOR_EVENT);
                            return;
                        }

                        postDelayed(toRunRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (activity.isFinishing()) {
                                                notifyFinished(STEP_TAP_TARGET_PRESENTATION_1);
                                                return;
                                            }

                                            clearFocus(activity);
                                            //QRunner.getInstance().resume() appelé dans le onStepChanged
                                            moveToNextStep();
                                        }
                                    },
                                DURATION_LATENCY_PLAY_MODE_PRESENTATION);
                    }
                });

        cd.setLockOrientation(true);
        cd.setCancelableOnTouchOutside(false);
        cd.setDismissOnBackPress(false);
        return cd;
    }

    /**
     * Asks the same question as on exit but does not cancel the run first. Declining resets the
     * exercise, through the activity's own reset or the runner's when it is not an
     * ExerciseActivity, so the test can be replayed.
     */
    protected void displayReplayDiscoverAnotherPlayMode(final FragmentActivity activity) {
        CommonDialog cd = MessageDialog.showDialogWithButtons(activity,
                DrawableIds.ic_onboarding_dialog, activity.getString(ResourceIds.onboarding_exam_discover_title),
                activity.getString(ResourceIds.onboarding_exam_discover_play_mode_message, activity.getString(ResourceIds.play_mode_name), activity.getString(ResourceIds.other_play_mode_name)),
                new String[]{activity.getString(ResourceIds.button_positive),
                        activity.getString(ResourceIds.button_negative)}, new CompletionCallback() {
                    @Override
                    public void onComplete(Object o) {
                        if ((Integer) o == DialogInterface.BUTTON_POSITIVE) {
                            releaseExercise(activity);
                            startPlayerForAnotherPlayMode(activity);
                        } else {
                            if (activity instanceof ExerciseActivity)
                                ((ExerciseActivity) activity).reset();
                            else QRunner.getInstance().reset();
                        }
                    }
                });

        cd.setLockOrientation(true);
        cd.setCancelableOnTouchOutside(false);
        cd.setDismissOnBackPress(false);
    }

    protected void setShouldDrawAttentionToDashboard(boolean shouldDrawAttentionToDashboard) {
        this.shouldDrawAttentionToDashboard = shouldDrawAttentionToDashboard;
    }

    protected boolean shouldDrawAttentionToDashboard() {
        return shouldDrawAttentionToDashboard;
    }

    /**
     * True until the correction walkthrough has been shown, and always true in DEBUG.
     */
    protected boolean shouldSuggestToDisplayCorrection() {
        return DEBUG || !OnboardingManager.isShown(TestCorrectionOverviewOnboarding.GROUP,
                TestCorrectionOverviewOnboarding.NAME);
    }

    /**
     * True until the challenge walkthrough of this group has been shown, and always true in DEBUG.
     */
    protected boolean shouldSuggestToPlayToAnotherPlayMode() {
        return DEBUG || !OnboardingManager.isShown(GROUP,
                PLayChallengeOverviewOnboarding.NAME);
    }

    /**
     * Listens for page changes and drawer openings, which lead to STEP_COMPLETION and
     * STEP_DASHBOARD_EXPLANATION. detachActivity removes both listeners.
     */
    private void beginWaitingForProgressionEvent() {
        final ExerciseActivity activity = (ExerciseActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.addPageChangeListener(PLayExamOverviewOnboarding.this);
            activity.addDrawerListener(PLayExamOverviewOnboarding.this);
        }
    }

    protected AnalyticsTracker getAnalytics() {
        return analytics;
    }
}
