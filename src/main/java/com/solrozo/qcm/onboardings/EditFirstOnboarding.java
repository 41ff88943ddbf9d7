/*
 * Introduces the project list page with a dialog, followed by a tap target on the creation view;
 * the class is marked deprecated. onPrepare accepts a FragmentPager activity whose current page is
 * a ProjectListFragment and stores the pager and the page. It returns false for a negative
 * position, and other cases go to the base class. onStarted stores the AnalyticsTracker. When
 * AnalyticsProvider reports enabled it finishes at once with result 2; otherwise it shows the
 * presentation dialog, whose completion leads to the tap target. Result 4 means the dialog or the
 * target was cancelled, and onFinished logs the code through the stored tracker.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsTracker;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResourceIds;

import app.dialogs.MessageDialog;

import app.core.AnalyticsProvider;

import app.promise.CompletionCallback;
import app.promise.FragmentPager;

import app.qcm.list.ProjectListFragment;

@Deprecated
public class EditFirstOnboarding extends BaseOnboarding {

    final boolean DEBUG = false;
    ProjectListFragment page;
    FragmentPager pageHolder;
    /**
     * Set in onStarted. Until then it is null, and onFinished skips logging.
     */
    AnalyticsTracker analytics;

    private void displayFirstCreationProposition(final FragmentActivity activity) {

        TapTargetSequence sequence = new TapTargetSequence(activity);
        sequence.target(TapTarget.forView(activity.findViewById(ResIdsBlockF.creationTarget), activity.getString(ResourceIds.creationTapTargetTitle), activity.getString(ResourceIds.creationTapTargetDescription))
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.tapTargetColor)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(ResIdsBlockF.creationTarget))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        notifyFinished(2);
                    }

                    @Override
                    public void onSequenceStep(TapTarget tapTarget, boolean b) {

                        // The creation target is the only one in this sequence. Clicking its view
                        // passes the tap through to the real control.
                        if (tapTarget.id() == ResIdsBlockF.creationTarget) {
                            activity.findViewById(tapTarget.id()).performClick();
                        }
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget tapTarget) {
                        notifyFinished(4);
                    }
                });
        sequence.start();
    }

    private void showPagePresentationDialog(final FragmentActivity activity) {

        // The completion result is not inspected, so any completion of the dialog moves on to the
        // tap target.
        MessageDialog dialog = MessageDialog.showDialogWithCallback(activity, ResIdsBlockE.pagePresentationIcon, activity.getString(ResourceIds.pagePresentationTitle),
                activity.getString(ResourceIds.pagePresentationMessage), new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        displayFirstCreationProposition(activity);
                    }
                });
        // Cancelling the dialog ends the onboarding with 4, and no tap target is shown.
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyFinished(4);
            }
        });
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
    protected boolean onFinished(int resultCode) {
        AnalyticsTracker analytics = this.analytics;
        if (analytics != null) {
            analytics.logObdgDefault(this, resultCode);
        }
        return super.onFinished(resultCode);
    }

    @Override
    protected boolean onPrepare(final FragmentActivity activity, final Object[] arguments) {
        if (activity instanceof FragmentPager) {
            pageHolder = (FragmentPager) activity;
            int position = pageHolder.getCurrentPosition();
            // A negative pager position returns false at once, without consulting the base class.
            if (position < 0) {
                return false;
            }
            Fragment fragment = pageHolder.getFragment(position);
            if (fragment instanceof ProjectListFragment) {
                page = (ProjectListFragment) fragment;
                // A ProjectListFragment page returns true directly and skips super.onPrepare.
                return true;
            }
        }
        // Reached for activities that are not a FragmentPager, or when the current page is another
        // fragment type.
        return super.onPrepare(activity, arguments);
    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(final FragmentActivity activity) {
        analytics = AnalyticsTracker.getInstance(activity);

        // Enabled analytics finishes the onboarding at once with result 2, and no dialog is shown.
        if (AnalyticsProvider.getInstance().isEnabled()) {
            notifyFinished(2);
        } else {
            showPagePresentationDialog(activity);
        }

    }

}
