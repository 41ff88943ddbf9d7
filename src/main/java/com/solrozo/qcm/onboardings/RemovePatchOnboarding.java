/*
 * Points the user to the toolbar patch item for a QPackage passed as the first argument and, when
 * the item is tapped, opens a delete confirmation for that package. onPrepare refuses to start
 * without such a package. onStarted sets up analytics and, after 800 ms, shows one tap target on
 * action_patch if that item is visible. Skipping the target, answering the dialog, or cancelling
 * it finishes with step 2, and onFinished then chains ManageCompatibilityOnboarding in join mode
 * for the same package.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsTracker;

import com.quasatro.quizzer.core.R;
import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import app.dialogs.FileDialogs;
import app.promise.CompletionCallback;

public class RemovePatchOnboarding extends BaseOnboarding {
    public static String NAME = "remove_patch";

    private static final long DURATION_LATENCY_DEFAULT = 800;
    private static final long DURATION_LATENCY_PLAY_MODE_PRESENTATION = 200;

    AnalyticsTracker analytics;
    /**
     * The package taken from args[0] in onPrepare; the dialog and the chained onboarding both use
     * it.
     */
    QPackage targetQp;

    public RemovePatchOnboarding() {
        super();
    }

    private boolean clearFocus(FragmentActivity activity) {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected boolean onFinished(int i) {
        // This onboarding logs through logObdgShown; the other onboardings use logObdgDefault.
        if (analytics != null) analytics.logObdgShown(this, i);
        if (targetQp != null) {
            // Step 2 starts ManageCompatibilityOnboarding for the same package in MODE_JOIN before
            // the base handling.
            if (i == 2) {
                getManager().playOnboarding(getActivity(), "project_viewer",
                        ManageCompatibilityOnboarding.NAME,
                        true, targetQp,ManageCompatibilityOnboarding.MODE_JOIN);
            }

            // With a package present, step 1 returns false and skips the base onFinished.
            if (i == 1) return false;
        }
        return super.onFinished(i);
    }

    @Override
    public void onReset() {

    }

    @Override
    protected boolean onPrepare(final FragmentActivity activity, Object[] args) {
        // The instanceof test already rules out null; without a QPackage the onboarding does not
        // start.
        if (args.length > 0 && args[0] != null && args[0] instanceof QPackage) {
            this.targetQp = (QPackage) args[0];
            return super.onPrepare(activity, args);
        }
        return false;
    }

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
                driveAttentionOnPatchItemMenu(activity);
            }
        }, DURATION_LATENCY_DEFAULT);
    }

    private void driveAttentionOnPatchItemMenu(final FragmentActivity activity) {
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        if (toolbar == null || activity.isFinishing()) {
            return;
        }

        Menu menu = toolbar.getMenu();

        // The target is shown only when action_patch exists and is visible; otherwise the method
        // returns without finishing the onboarding.
        if (menu == null || menu.findItem(R.id.action_patch) == null || !menu.findItem(R.id.action_patch).isVisible()) {
            return;
        }

        TapTargetSequence sequence = new TapTargetSequence(activity);

        // The target's id is set to the toolbar id, and onSequenceStep compares against it to
        // recognize this target.
        final TapTarget patchTapTarget = TapTarget.forToolbarMenuItem(toolbar, R.id.action_patch, activity.getString(R.string.onboarding_patch_title) + "?", activity.getString(R.string.onboarding_patch_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(R.color.tap_target)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(toolbar.getId());

        sequence.targets(patchTapTarget).continueOnCancel(true).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {

            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                if (lastTarget.id() == toolbar.getId()) {
                    // Tapping the target opens the delete dialog; dismissing it without a tap
                    // finishes at once with step 2.
                    if (targetClicked) {
                        displayRemovePatchDialog(activity);
                    } else {
                        notifyFinished(2);
                    }
                }
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

            }
        });
        sequence.start();

    }

    private void displayRemovePatchDialog(final FragmentActivity activity) {
        (FileDialogs.buildConfirmDeleteDialog(activity, (QcmFile) targetQp, new CompletionCallback<Integer>() {
            @Override
            public void onComplete(Integer faction) {
                // Logs the dialog result with a prefix; for example, result 255 logs
                // "fix_compatibility_255". The package is cast to QcmFile for the dialog.
                analytics.logSystemEvent("fix_compatibility_" + faction);

                if (faction == 255) {
                    // For result 255 the options menu is invalidated so the toolbar menu is
                    // rebuilt.
                    activity.invalidateOptionsMenu();
                }

                notifyFinished(2);
            }
        })).setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog also finishes with step 2, so the compatibility onboarding
                // is chained in this case too.
                notifyFinished(2);
            }
        });

    }


}
