/*
 * Guides the user through the quiz previewer in stages. After a delay, a non-cancelable
 * explanation dialog appears, and accepting it highlights the play action with a tap target. When
 * the previewer allows live edition, dismissing the play menu leads to a second tour of the reset
 * and copy toolbar actions, followed by a closing message dialog. Declining the explanation opens
 * a confirmation that either retries the play-mode stage or ends the onboarding with result 4.
 * Each stage records its step code in lastStep, and onFinished logs the final result to the
 * tracker obtained in onStarted.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsTracker;
import app.dialog.CommonDialog;
import app.dialog.ConfirmDialog;
import app.dialogs.MessageDialog;
import app.promise.CompletionCallback;
import com.quasatro.quizzer.core.R;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QPackage;

public class PreviewOverviewOnboarding extends BaseOnboarding {

    /**
     * Step codes written to lastStep as the tour advances; STEP_PLAY_MODE_PRESENTATION_CANCELED is
     * the only negative one.
     */
    public static final int STEP_GENERAL_PRESENTATION = 1;

    public static final int STEP_PLAY_MODE_PRESENTATION = 3;

    public static final int STEP_PLAY_MODE_PRESENTATION_CANCELED = -2;

    /**
     * Delay in milliseconds between accepting the explanation and highlighting the play action.
     */
    private static final long DURATION_LATENCY_PLAY_MODE_PRESENTATION = 200;

    /**
     * Delay in milliseconds between onStarted and the first dialog.
     */
    private static final long DURATION_LATENCY_DEFAULT = 800;

     static final int STEP_INITIAL = 0;

    public static final int STEP_PLAY_MODE_PRESENTATION_COMPLETED = 2;

    /**
     * Assigned in onStarted, so it is still null if the onboarding finishes before starting, which
     * is why onFinished checks it.
     */
    AnalyticsTracker analytics;

    /**
     * Most recent value passed to notifyStepChanged, starting at 0 like STEP_INITIAL.
     */
    int lastStep = 0;

    /**
     * Removes focus from whichever view of the activity holds it and reports whether there was
     * one; called before each delayed dialog or tap target.
     */
    final boolean clearFocus(FragmentActivity activity) {
        View child = activity.getCurrentFocus();
        if (child != null) {
            child.clearFocus();
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected boolean onFinished(int result) {
        // With no tracker yet, nothing is logged but the base class still receives the result.
        if(analytics != null){
            analytics.logObdgDefault(this, result);
        }
        return super.onFinished(result);
    }

    @Override
    protected boolean onPrepare(final FragmentActivity activity, final Object[] params) {


        // An empty params array, a null first entry or a first entry that is not a QPackage all
        // make preparation fail by returning false.
        if(params.length > 0){
            Object obj = params[0];
            if(obj != null && obj instanceof QPackage){
                // Packages declaring a single supported value (not "all", no list) are skipped
                String isSupported = ((QPackage) obj).getSummary().getStringExtra("supports");
                // For example, "all" or "a,b" passes on to the base preparation, while a single
                // value such as "a" falls through to false.
                if(isSupported == null || "all".equals(isSupported) || isSupported.contains(",")){
                    return super.onPrepare(activity, params);
                }
            }
        }
        return false;
    }

    @Override
    public void onReset() {

    }

    /**
     * Final dialog of the live-edition path; its callback marks the play-mode stage complete and
     * finishes with result 2.
     */
    private void displayConclusionDialog(final PreviewerActivity activity) {
         final String dismiss = activity.getString(R.string.msg_ready_to_play_tutorial);


        String message;
        AnalyticsTracker tracker = QcmMaker.getAnalytics();
        int count = tracker.qpEditionCount();

        // The dismissal explanation is appended when no edits are recorded (count 0 or less) or
        // the manager reports the "home"/"welcome_v2" flag enabled; otherwise only the ready
        // message is shown.
        if(count <= 0 || getManager().isEnabled("home", "welcome_v2")){
             message = dismiss + "\n\n" + activity.getString(R.string.txt_what_is_play_mode_dismiss);
        }
        else {
            message = dismiss;
        }

        MessageDialog.showDialogWithCallback(activity, ResIdsBlockE.ic_message, activity.getString(R.string.title_message),
                message, new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer what) {
                        notifyStepChanged(STEP_PLAY_MODE_PRESENTATION_COMPLETED);
                        notifyFinished(2);
                    }
                }).setLockOrientation(true).setKeepScreenOn(true).setCancelable(false);
    }

    /**
     * First stage: a two-button dialog explaining the preview; STEP_GENERAL_PRESENTATION is
     * recorded right after showing it, before the user answers.
     */
    private void displayPreviewExplanation(final FragmentActivity activity) {
        int actions = ResIdsBlockE.ic_message;
        String title = activity.getString(R.string.hint_obdg_title);

        final String message = activity.getString(R.string.msg_obdg_preview_explanation) + "\n" + activity.getString(R.string.text_retry_explanation);
        CommonDialog d = MessageDialog.showDialogWithButtons(activity, actions, title, message, new String[]{activity.getString(R.string.ui_button_go), activity.getString(R.string.ui_button_no)}, new CompletionCallback<Integer>() {
            @Override
            public void onComplete(Integer what) {
                // A value of -1 starts the play-mode highlight; every other answer opens the
                // retry-or-quit confirmation.
                switch (what) {
                    case -1:
                        // The highlight waits DURATION_LATENCY_PLAY_MODE_PRESENTATION and is
                        // skipped if the activity is finishing by then.
                        postDelayed(() -> {
                            if (activity.isFinishing()) {
                                return;
                            }
                            clearFocus(activity);
                            driveAttentionOnPLayMode(activity);
                        }, DURATION_LATENCY_PLAY_MODE_PRESENTATION);

                        break;
                    default:
                        String title = activity.getString(R.string.title_error_occurred);
                        String movement = activity.getString(R.string.text_advice_back_model_editor);
                        String message = activity.getString(R.string.msg_preview_canceled) + " " + activity.getString(R.string.msg_model_editor_quit);
                        String[] labels = {activity.getString(R.string.txt_enter), activity.getString(R.string.txt_quit)};

                        ConfirmDialog confirmDialog = ConfirmDialog.showConfirmDialog(activity, ResIdsBlockE.ic_warning, title, message, movement, labels, result -> {
                            Integer choice = result;
                            // (choice & ~0) equals choice, so any nonzero result quits. The extra
                            // cancel button added below has value -1, which shows the toast and
                            // finishes with 4, while a result of 0 reruns the play-mode stage.
                            if ((choice & ~0) != 0) {
                                Toast.makeText(activity, R.string.text_re_think, Toast.LENGTH_SHORT).show();
                                notifyFinished(4);
                            } else {
                                // Restart the play mode presentation through this callback
                                onComplete(-1);
                            }
                        });

                        confirmDialog.addButton(activity.getString(R.string.actions_cancel), -1);
                }
            }
        });
        // Dismissal by outside touch and by cancel is disabled, so the next stage is chosen
        // through the button callback.
        d.setCancelableOnTouchOutside(false);

        d.setCancelable(false);

        notifyStepChanged(STEP_GENERAL_PRESENTATION);
    }

    /**
     * Entry point: fetches the tracker used by onFinished and driveAttentionOnPLayMode, then shows
     * the explanation after DURATION_LATENCY_DEFAULT unless the activity is finishing.
     */
    @Override
    protected void onStarted(final FragmentActivity activity) {

        analytics = AnalyticsTracker.getInstance(activity);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                clearFocus(activity);
                displayPreviewExplanation(activity);
            }
        }, DURATION_LATENCY_DEFAULT);
    }

    /**
     * Highlights the previewer's play action. The cast requires a PreviewerActivity, and when the
     * play view is absent the method returns without recording a step or finishing.
     */
    final void driveAttentionOnPLayMode(final FragmentActivity activity){

        View target = activity.findViewById(R.id.quizdroid_action_play);
        final PreviewerActivity pactivity = (PreviewerActivity) activity;

        if(target == null){
            return;
        }

        TapTargetSequence sequence = new TapTargetSequence(activity);

        // Uses the tracker set in onStarted.
        int timesOpened = analytics.quizPlaySessionCount();
        int playCount = analytics.quizPlayCount();

        String title;
        // The title is chosen in order: two or more plays shows the pause hint, otherwise at least
        // one session shows the still-in-play-mode title, otherwise the welcome text. For example,
        // playCount 1 with timesOpened 3 picks the second title.
        if(playCount >= 2){
            title = activity.getString(R.string.hint_pause_inputs);
        }
        else if(timesOpened >= 1){
            title = activity.getString(R.string.title_stiil_in_play_mode);
        }
        else {
            title = activity.getString(R.string.txt_welcome_to_play_mode) + " !";
        }

        TapTarget tapTarget = TapTarget.forView(target,
                title, activity.getString(R.string.msg_launch_play_mode_to_know))
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.tap_target_color)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(target.getId());

        // With live edition, finishing only records completion because the onboarding later ends
        // from displayConclusionDialog; without it, finishing gives result 2.
        sequence.targets(tapTarget).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                notifyStepChanged(STEP_PLAY_MODE_PRESENTATION_COMPLETED);
                if(!pactivity.allowsLiveEdition()) {
                    notifyFinished(2);
                }
            }

            @Override
            public void onSequenceStep(TapTarget tourTarget, boolean clicked) {
                // Reacts only to the play target. With live edition it opens the play menu and
                // chains the toolbar tour to the menu's dismissal; otherwise it clicks the play
                // view itself.
                if(tourTarget.id() == target.getId()){
                    if(pactivity.allowsLiveEdition()){
                        PopupMenu popupMenu = pactivity.createPlayMenu(target);
                        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {

                                startActionBarMenuTapTargeting(pactivity);
                            }
                        });
                    }
                    else {
                        target.performClick();
                    }
                }

            }

            @Override
            public void onSequenceCanceled(TapTarget tourTarget) {
                // Cancel records the negative step, and result 4 is sent only without live
                // edition.
                notifyStepChanged(STEP_PLAY_MODE_PRESENTATION_CANCELED);

                if(!pactivity.allowsLiveEdition()) {
                    notifyFinished(4);
                }
            }
        }).continueOnCancel(true).start();

        // Recorded as soon as the sequence starts, so a later finish or cancel callback overwrites
        // it.
        notifyStepChanged(STEP_PLAY_MODE_PRESENTATION);
    }

    private void notifyStepChanged(int step){
        lastStep = step;
    }

    /**
     * Second tour for the live-edition path: highlights the reset view and then the copy menu item
     * of the dashboard toolbar, and shows the conclusion dialog once the sequence finishes. If the
     * toolbar is missing it returns without finishing the onboarding.
     */
    private void startActionBarMenuTapTargeting(final PreviewerActivity activity) {

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.quizdroid_dashboard_actionbar);
        if(toolbar == null){
            return;
        }

        final View target = activity.findViewById(R.id.quizdroid_action_reset);
        TapTargetSequence sequence = new TapTargetSequence(activity);
        TapTarget ctop = TapTarget.forView(target, activity.getString(R.string.ui_key_button_reset), activity.getString(R.string.msg_reports_reset_high_light)).dimColor(android.R.color.black).outerCircleColor(ResIdsBlockC.tap_target_color).targetCircleColor(android.R.color.white).transparentTarget(true).textColor(android.R.color.black).id(target.getId());

        TapTarget cBottom = TapTarget.forToolbarMenuItem(toolbar, R.id.quizdroid_action_copy, activity.getString(R.string.ui_key_button_copy),  activity.getString(R.string.msg_copy_help)).dimColor(android.R.color.black).outerCircleColor(ResIdsBlockC.tap_target_color).targetCircleColor(android.R.color.white).transparentTarget(true).textColor(android.R.color.black);
        sequence.targets(ctop, cBottom).continueOnCancel(true).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                displayConclusionDialog(activity);
            }

            @Override
            public void onSequenceStep(TapTarget tourTarget, boolean clicked) {

            }

            // Cancel neither records a step nor finishes the onboarding.
            @Override
            public void onSequenceCanceled(TapTarget tourTarget) {

            }
        });
        sequence.start();
    }
}
