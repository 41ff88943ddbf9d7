/*
 * Shows a ready-to-edit message naming the current author, then points at the toolbar's navigation
 * icon as the place to save the profile. The message tip depends on the workspace mode, and the
 * dialog proceeds only through its OK button. Reaching the highlighted icon closes the activity.
 * The onboarding ends with result 2 whether the tap target sequence finishes or is canceled, and
 * onFinished logs that result while an activity is still available.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsTracker;
import app.dialog.CommonDialog;
import app.dialogs.MessageDialog;
import app.promise.CompletionCallback;
import com.quasatro.quizzer.core.R;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.solrozo.qcm.engines.QcmMaker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import app.core.AnalyticsProvider;

public class ProfileAuthorReadyOnboarding extends BaseOnboarding {

    public static final String NAME = "author_ready";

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
        // getActivity can be null once the activity is gone; logging is then skipped, but the base
        // result is still returned.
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
        String tips;
        // DUAL mode selects the pro-profile tip and any other mode the gold-feature tip; the tip
        // and the author's display name fill the message's format arguments.
        boolean multiParts = QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL;
        if(multiParts){
            tips = activity.getString(R.string.msg_profile_pro);
        }
        else {
            tips = activity.getString(R.string.msg_gold_feature_enabled);
        }
        // The OK button's callback is the path to the tap target step, since cancel and outside
        // touches are disabled below.
        CommonDialog  d = MessageDialog.showDialogWithButtons(activity, ResIdsBlockE.ic_message, activity.getString(R.string.ui_label_ready), activity.getString(R.string.msg_profile_ready_to_edit, AnalyticsProvider.getCurrentAuthor().getDisplayName(), tips), new String[] {activity.getString(R.string.menu_ok)}, new CompletionCallback<Integer>() {
            @Override
            public void onComplete(Integer what) {
                displaySaveEditionTapTarget(activity);
            }
        });
        d.setCancelableOnTouchOutside(false);
        d.setCancelable(false);
    }

    /**
     * Highlights the toolbar navigation icon with id android.R.id.home; returns without reporting
     * a finish if the activity is already finishing.
     */
    private void displaySaveEditionTapTarget(final FragmentActivity activity){
        if(activity.isFinishing()){
            return;
        }
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.quizdroid_dashboard_actionbar);
        TapTargetSequence sequence = new TapTargetSequence(activity);
        sequence.targets(TapTarget.forToolbarNavigationIcon(toolbar, activity.getString(R.string.ui_key_profile_save_data), activity.getString(R.string.msg_profile_save_data_high_light)).dimColor(android.R.color.black).outerCircleColor(ResIdsBlockC.tap_target_color).targetCircleColor(android.R.color.white).transparentTarget(true).textColor(android.R.color.black).id(android.R.id.home)).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                notifyFinished(2);
            }

            @Override
            public void onSequenceStep(TapTarget tourTarget, boolean clicked) {
                // Reaching the highlighted icon closes the activity unless it is already
                // finishing.
                if(activity != null && !activity.isFinishing()){
                    activity.finish();
                }
            }

            @Override
            public void onSequenceCanceled(TapTarget tourTarget) {
                // Cancel also reports 2, so both outcomes count as completed.
                notifyFinished(2);
            }
        });
        sequence.start();
    }
}
