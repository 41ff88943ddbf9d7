/*
 * After an 800 ms delay, spotlights the toolbar's download menu item in a one-target tap-target
 * tour for the network preview, using network-specific texts. onStarted stores the analytics
 * tracker, then the delayed task clears any focused view and builds the tour; an exception while
 * building it ends the onboarding with reason 3. A finished tour ends it with reason 2 and a
 * cancelled one with reason 4, and onFinished logs that reason. lastStep follows the stages
 * through notifyStepChanged, but nothing shown here reads it back.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsTracker;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockF;
import app.resources.ResourceIds;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

public class PreviewNetworkOpenOnboarding extends BaseOnboarding {

    public static final String NAME_ONBOARDING_NETWORK_OPEN = "network_open";
    /**
     * Assigned in onStarted; if the onboarding finishes earlier, it is null and nothing is logged.
     */
    AnalyticsTracker analytics;

    static final int STEP_INITIAL = 0;
    /**
     * Evaluates to 3, recorded once the tour is up. It is overwritten by COMPLETED (2) or CANCELED
     * (-2) when the tour ends.
     */
    public static final int STEP_PRESENTATION = STEP_INITIAL + 3;
    public static final int STEP_PRESENTATION_COMPLETED = 2;
    public static final int STEP_PRESENTATION_CANCELED = -2;

    /**
     * Milliseconds between onStarted and building the tour.
     */
    private static final long DURATION_LATENCY_DEFAULT = 800;

    int lastStep = STEP_INITIAL;

    @Override
    public void onReset() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected boolean onFinished(int reason) {
        if (analytics != null)
            analytics.logObdgDefault(this, reason);
        return super.onFinished(reason);
    }

    @Override
    protected void onStarted(final FragmentActivity activity) {
        analytics = AnalyticsTracker.getInstance(activity);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // A closing activity makes the delayed task return without showing anything and
                // without finishing the onboarding.
                if (activity.isFinishing()) return;
                clearFocus(activity);
                try {
                    driveAttentionToDownloadMenuItem(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFinished(3);
                }
            }
        }, DURATION_LATENCY_DEFAULT);
    }

    /**
     * Returns whether some view held focus; onStarted ignores the result.
     */
    private boolean clearFocus(FragmentActivity activity) {
        View v = activity.getCurrentFocus();
        if (v != null) {
            v.clearFocus();
            return true;
        }
        return false;
    }


    private void driveAttentionToDownloadMenuItem(final FragmentActivity activity) {

        final TapTargetSequence tapTargetSequence = new TapTargetSequence(activity);
        final Toolbar toobar = (Toolbar) activity.findViewById(ResIdsBlockF.toolbar);

        tapTargetSequence.targets(TapTarget.forToolbarMenuItem(toobar, ResIdsBlockF.action_download, activity.getString(ResourceIds.onboarding_network_download_title), activity.getString(ResourceIds.onboarding_network_download_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.onboarding_target_color)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(ResIdsBlockF.action_download))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        notifyStepChanged(STEP_PRESENTATION_CANCELED);
                        notifyFinished(4);
                    }

                    @Override
                    public void onSequenceFinish() {
                        notifyStepChanged(STEP_PRESENTATION_COMPLETED);
                        notifyFinished(2);
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        // Tapping the target also runs the real download menu action, not only the
                        // tour step.
                        toobar.getMenu().performIdentifierAction(ResIdsBlockF.action_download, 0);
                    }
                });

        tapTargetSequence.start();

        // Recorded after start(), so lastStep holds 3 while the target is displayed.
        notifyStepChanged(STEP_PRESENTATION);

    }


    private void notifyStepChanged(int step) {
        this.lastStep = step;
    }

}
