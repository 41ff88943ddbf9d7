/*
 * Challenge-mode version of the exam play overview onboarding. It reuses the parent's step machine
 * and dialogs, swapping in challenge texts and two tap-target tours. beginTapTargetPresentation
 * walks over the auto-pause and submit toolbar items, the player label and a toolbar menu item,
 * then advances through moveToNextStep. When the runner pauses on step 4, onRunnerPaused jumps to
 * step 5, which onStepChanged intercepts to run beginCorrectionTimerTapTarget on the swipe
 * controller's view. That tour shares pauseAutoPauseTimerRunnable with its cancel listener and
 * with onFinished; both remove it, so a late post cannot pause the swipe controller.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.dialog.CommonDialog;
import app.dialogs.MessageDialog;
import app.promise.CompletionCallback;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResourceIds;

import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QPackage;

import reflection.ReflectionUtils;

import com.android.qmaker.core.app.editor.PlayFlow;

import app.util.ActivityRunner;

import java.util.ArrayList;
import java.util.List;

public class PLayChallengeOverviewOnboarding extends PLayExamOverviewOnboarding {
    public static String NAME = "overview_challenge";
    /**
     * Handle to the delayed task posted by beginCorrectionTimerTapTarget. It is null until that
     * tour first starts, which is why both removal sites check for null.
     */
    protected Runnable pauseAutoPauseTimerRunnable;

    /**
     * Step entered from step 4 when the runner pauses; onStepChanged handles it here and does not
     * pass it to the parent.
     */
    static final int STEP_DRAW_ATTENTION_ON_AUTO_PAUSE_TIMER = 5;

    /**
     * Highlights the swipe controller's view to explain the correction timer. It returns without
     * doing anything when the host is not a QuizActivity or the view is missing. A tap on the
     * target opens the color code dialog. Cancelling removes the pending pause task and resumes
     * the swipe controller.
     */
    private void beginCorrectionTimerTapTarget() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof QuizActivity))
            return;
        final QuizActivity quizActivity = (QuizActivity) getActivity();
        View swipeDetector = quizActivity.getSwipeController().getView();
        if (swipeDetector == null)
            return;
        final TapTargetSequence tapTargetSequence = new TapTargetSequence(activity);
        List<TapTarget> chain = new ArrayList<>();
        chain.add(TapTarget.forView(swipeDetector, activity.getString(ResourceIds.onboarding_correction_timer_title), activity.getString(ResourceIds.onboarding_correction_timer_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.onboarding_target_color)
                .targetCircleColor(android.R.color.white)
                .targetRadius(swipeDetector.getWidth()/3)
                .transparentTarget(true)
                .cancelable(true)
                .textColor(android.R.color.black)
                .id(swipeDetector.getId()));


        // With continueOnCancel(false), dismissing the single target ends the tour through
        // onSequenceCanceled instead of moving on.
        tapTargetSequence
                .targets(chain)
                .continueOnCancel(false)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        // The pause task may not have run yet, so it is dropped first; resume()
                        // then undoes a pause it may already have applied.
                        if(pauseAutoPauseTimerRunnable != null)
                            removeCallbacks(pauseAutoPauseTimerRunnable);
                        quizActivity.getSwipeController().resume();
                    }
                    @Override
                    public void onSequenceFinish() {
                    }
                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        // Only a tap on the target itself leads to the color code explanation; any
                        // other end of the step does nothing.
                        if(targetClicked){
                            displayCorrectionColorCodeMessage();
                        }
                    }
                });
        tapTargetSequence.start();

        // After 1500 ms, with the overlay up, the swipe controller is paused. The runnable is
        // stored in the field during this call so that the cancel listener and onFinished can
        // remove it.
        postDelayed(pauseAutoPauseTimerRunnable = new Runnable() {
            @Override
            public void run() {
                quizActivity.getSwipeController().pause();
                // Reading the sequence's private currentView field by name can throw. Any failure
                // is printed, and the controller stays paused anyway.
                try {
                    // gives focus back to the view currently shown by the sequence
                    View previousTargetView = (View) ReflectionUtils.getFieldValue(tapTargetSequence, "currentView");
                    if(previousTargetView != null)
                        previousTargetView.requestFocus();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 1500);


    }


    /**
     * Shows the four-target challenge tour. A missing or finishing activity ends the onboarding
     * with reason 3. A missing player label or toolbar makes it return without finishing and
     * without queuing the game pause.
     */
    @Override
    protected void beginTapTargetPresentation() {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()){
            notifyFinished(3);
            return;
        }
        View playerLabelView = activity.findViewById(ResIdsBlockF.player_label);
        Toolbar toolbar = (Toolbar) activity.findViewById(ResIdsBlockF.toolbar);
        if(playerLabelView == null || toolbar == null)
            return;
        // Queued once the targets can be shown; only onSequenceFinish removes it.
        postDelayed(pauseGameRunnable, 5000);
        View submitMenuItemView = toolbar.findViewById(ResIdsBlockF.action_submit);
        View autoPauseMenuItem = toolbar.findViewById(ResIdsBlockF.action_auto_pause);

        TapTargetSequence tapTargetSequence = new TapTargetSequence(activity);

        // continueOnCancel(true) moves on to the next target when one is dismissed, so
        // onSequenceFinish still runs after the last target and the step advances either way.
        tapTargetSequence
                .targets(TapTarget.forView(autoPauseMenuItem, activity.getString(ResourceIds.onboarding_auto_pause_title), activity.getString(ResourceIds.onboarding_auto_pause_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(ResIdsBlockC.onboarding_target_color)
                                .targetCircleColor(android.R.color.white)
                                .transparentTarget(true)
                                .textColor(android.R.color.black)
                                .id(autoPauseMenuItem.getId()),
                        TapTarget.forView(submitMenuItemView, activity.getString(ResourceIds.onboarding_submit_title), activity.getString(ResourceIds.onboarding_submit_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(ResIdsBlockC.onboarding_target_color)
                                .targetCircleColor(android.R.color.white)
                                .transparentTarget(true)
                                .textColor(android.R.color.black)
                                .id(submitMenuItemView.getId()),
                        TapTarget.forView(playerLabelView, activity.getString(ResourceIds.onboarding_player_label_title), activity.getString(ResourceIds.onboarding_player_label_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(ResIdsBlockC.onboarding_target_color)
                                .targetCircleColor(android.R.color.white)
                                .targetRadius(playerLabelView.getWidth()/3)
                                .transparentTarget(true)
                                .textColor(android.R.color.black)
                                .id(playerLabelView.getId()),
                        TapTarget.forToolbarMenuItem(toolbar, ResIdsBlockF.action_toolbar_item, activity.getString(ResourceIds.onboarding_toolbar_item_title), activity.getString(ResourceIds.onboarding_toolbar_item_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(ResIdsBlockC.onboarding_target_color)
                                .targetCircleColor(android.R.color.white)
                                .transparentTarget(true)
                                .textColor(android.R.color.black)
                                .id(submitMenuItemView.getId()))
                .continueOnCancel(true)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {

                    }
                    @Override
                    public void onSequenceFinish() {
                        // The game pause queued earlier is removed if it has not run yet, and then
                        // the parent's step machine advances.
                        removeCallbacks(pauseGameRunnable);
                        moveToNextStep();
                    }
                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                    }
                });
        tapTargetSequence.start();
    }

    /**
     * Explains the correction color code in a dialog that cannot be dismissed by back or outside
     * touch. The runner state listener is registered, with argument 0, before the activity check.
     * That registration therefore stays in place even when the activity is gone and the onboarding
     * ends with reason 3.
     */
    protected void displayCorrectionColorCodeMessage(){
        QRunner.getInstance().registerStateListener(this, 0);
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()){
            notifyFinished(3);
            return;
        }
        String title = activity.getString(ResourceIds.onboarding_correction_color_code_title);
        String message = activity.getString(ResourceIds.onboarding_correction_color_code_message);
        // Message and footer are joined by two HTML breaks, the same joining used in
        // displayOverviewExplanation.
        message += "<br/><br/>"+activity.getString(ResourceIds.onboarding_correction_color_code_footer);

        // The completion callback is empty, so closing the dialog does not move the onboarding to
        // another step.
        CommonDialog dialog = MessageDialog.showDialogWithCallback(activity, ResIdsBlockE.ic_correction_color_code, title, message, new CompletionCallback<Integer>() {
            @Override
            public void onComplete(Integer result) {

            }
        });

        dialog.enableLinks();
        dialog.setLockOrientation(true);
        dialog.setCancelableOnTouchOutside(false);
        dialog.setCancelable(false);

    }


    /**
     * Removes the correction-timer pause task before the parent's finish handling, so it cannot
     * touch the swipe controller after the onboarding ends. The parent's return value is passed
     * through unchanged.
     */
    @Override
    protected boolean onFinished(int reason) {
        if(pauseAutoPauseTimerRunnable != null)
            removeCallbacks(pauseAutoPauseTimerRunnable);
        return super.onFinished(reason);
    }

    /**
     * Keeps the parent's exit dialog and only replaces its message with one that fills in the
     * names of the two play modes.
     */
    @Override
    protected CommonDialog displayExitDiscoverAnotherPlayMode(FragmentActivity activity) {
        return super.displayExitDiscoverAnotherPlayMode(activity)
                .setMessage(activity.getString(ResourceIds.onboarding_discover_another_play_mode_message, activity.getString(ResourceIds.discover_play_mode_first_name), activity.getString(ResourceIds.discover_play_mode_second_name)));

    }

    /**
     * Keeps the parent's ending dialog and gives it the challenge ending message.
     */
    @Override
    protected CommonDialog displayOverviewEndingMessage() {
        Context activity = getActivity();
        return super.displayOverviewEndingMessage()
                .setMessage(activity.getString(ResourceIds.onboarding_challenge_ending_message));

    }

    /**
     * Keeps the parent's explanation dialog, retitled for challenge mode. Its message and footer
     * are separated by two HTML breaks, and links are enabled.
     */
    @Override
    protected CommonDialog displayOverviewExplanation() {
        Context activity = getActivity();
        CommonDialog dialog = super.displayOverviewExplanation();
        dialog.setTitle(activity.getString(ResourceIds.onboarding_challenge_explanation_title))
                .setMessage(activity.getString(ResourceIds.onboarding_challenge_explanation_message) + "<br/><br/>" + activity.getString(ResourceIds.onboarding_challenge_explanation_footer))
                .enableLinks();
        return dialog;
    }

    /**
     * The parent's start-up runs first; the dashboard attention step is then switched off for this
     * mode.
     */
    @Override
    protected void onStarted(FragmentActivity activity) {

        super.onStarted(activity);
        setShouldDrawAttentionToDashboard(false);
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise item, int index) {
        return super.onRunningExerciseChanged(qPackage, test, item, index);
    }

    /**
     * On step 4, the jump to STEP_DRAW_ATTENTION_ON_AUTO_PAUSE_TIMER happens before the parent
     * sees the pause. On any other step, only the parent reacts.
     */
    @Override
    public boolean onRunnerPaused(QPackage qPackage, Test test) {
        if(getStep() == 4)
            moveToStep(STEP_DRAW_ATTENTION_ON_AUTO_PAUSE_TIMER);
        return super.onRunnerPaused(qPackage, test);
    }

    /**
     * Step 5 is taken over here and never reaches the parent; every other step change is passed to
     * the parent.
     */
    @Override
    void onStepChanged(int oldStep, int newStep) {
        if(newStep == STEP_DRAW_ATTENTION_ON_AUTO_PAUSE_TIMER) {
            beginCorrectionTimerTapTarget();
        }
        else
            super.onStepChanged(oldStep, newStep);
    }

    /**
     * Starts the exercise player for the target package. When it launches, a switching toast is
     * shown. ActivityRunner then provides a QuizActivity, which is finished, and the exam overview
     * onboarding is shown on it for targetQPackage.
     */
    @Override
    protected void onStartPlayerForAnotherPlayMode(final FragmentActivity quizActivity) {
        QcmMaker.getInstance()
                .createPlayFlow()
                .packageType(getTargetQPackage())
                .playerActivity(ExerciseActivity.class)
                .listener(new PlayFlow.Listener() {
                    @Override
                    public boolean onLaunch(PlayFlow.LaunchRequest request) {
                        ToastUtils.makeToastFromResource(quizActivity, ResourceIds.onboarding_switching_play_mode, Toast.LENGTH_SHORT).show();
                        ActivityRunner.runOn(QcmMaker.getInstance(), QuizActivity.class, new ActivityRunner.Callback() {
                            @Override
                            public void onRun(Activity activity, int flags) {
                                activity.finish();
                                OnboardingManager.get().show((FragmentActivity) activity, PLayExamOverviewOnboarding.GROUP, PLayExamOverviewOnboarding.NAME, PLayExamOverviewOnboarding.DEBUG, targetQPackage);
                            }
                        }, ActivityRunner.DEFAULT_OPTIONS);
                        return false;
                    }
                }).start(quizActivity);


    }

    /**
     * Hands over to the test correction overview onboarding for the same package, passing this
     * class's DEBUG flag and 1 as the last argument.
     */
    @Override
    protected void onStartShowingCorrection(FragmentActivity activity) {
        OnboardingManager.get().show(activity, TestCorrectionOverviewOnboarding.GROUP, TestCorrectionOverviewOnboarding.NAME, DEBUG, getTargetQPackage(), 1);
    }

    /**
     * Suggests the other play mode when DEBUG is set, or while the exam overview onboarding has
     * not been completed.
     */
    @Override
    protected boolean shouldSuggestToPlayToAnotherPlayMode() {
        return DEBUG || !OnboardingManager.isCompleted(PLayExamOverviewOnboarding.GROUP, PLayExamOverviewOnboarding.NAME);
    }


}
