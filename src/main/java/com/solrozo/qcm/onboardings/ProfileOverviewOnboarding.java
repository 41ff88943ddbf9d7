/*
 * Introduces the profile screen with a message dialog shown 800 ms after start, then highlights
 * the profile save action with a single tap target. The dialog's OK callback leads to the tap
 * target. The onboarding finishes with result 2 both when the sequence finishes and when it is
 * canceled. onFinished logs the result through the tracker while an activity is still attached.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsTracker;
import app.dialog.CommonDialog;
import app.dialogs.MessageDialog;
import app.promise.CompletionCallback;
import com.quasatro.quizzer.core.R;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

public class ProfileOverviewOnboarding extends BaseOnboarding {

    public static final String NAME = "overview";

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
        // Null when no activity is attached; the analytics call is then skipped, but
        // super.onFinished still runs.
        final FragmentActivity activity = getActivity();
        if(activity != null) {
            AnalyticsTracker analytics = AnalyticsTracker.getInstance(activity);
            if (analytics != null) {
                analytics.logObdgDefault(this, result);
            }
        }
        return super.onFinished(result);
    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(final FragmentActivity activity) {

        // Fixed 800 ms delay before the dialog, which cannot be dismissed by cancel or outside
        // touch, so OK leads on to the tap target.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonDialog d = MessageDialog.showDialogWithButtons(activity, ResIdsBlockE.ic_profile, activity.getString(R.string.ui_label_your_profile), activity.getString(R.string.msg_profile_description), new String[]{activity.getString(R.string.menu_ok)}, new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer what) {
                        displaySaveEditionTapTarget(activity);
                    }
                });
                d.setCancelableOnTouchOutside(false);
                d.setCancelable(false);

            }
        }, 800);

    }

    /**
     * Highlights the view quizdroid_profile_action_save; when the activity is finishing it returns
     * without reporting any finish result.
     */
    private void displaySaveEditionTapTarget(FragmentActivity activity){
        if(activity.isFinishing()){
            return;
        }
        View target = activity.findViewById(R.id.quizdroid_profile_action_save);
        TapTargetSequence sequence = new TapTargetSequence(activity);
        sequence.targets(TapTarget.forView(target, activity.getString(R.string.title_modify_your_prifile), activity.getString(R.string.msg_profile_update_high_light)).dimColor(android.R.color.black).outerCircleColor(ResIdsBlockC.tap_target_color).targetCircleColor(android.R.color.white).transparentTarget(true).textColor(android.R.color.black).id(target.getId())).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                notifyFinished(2);
            }

            // The sequence has one target, so individual steps need no handling.
            @Override
            public void onSequenceStep(TapTarget tourTarget, boolean clicked) {

            }

            @Override
            public void onSequenceCanceled(TapTarget tourTarget) {
                // Cancel reports the same result 2 as a normal finish.
                notifyFinished(2);
            }
        });
        sequence.start();
    }
}
