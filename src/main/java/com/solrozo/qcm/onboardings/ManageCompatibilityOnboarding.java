/*
 * Points the user at the toolbar overflow menu to explain compatibility handling for a given
 * QPackage. onPrepare requires that package as the first argument, then onStarted waits 800 ms and
 * shows a single tap target. A step or a cancel of that target finishes with state 4. onFinished
 * logs the outcome and, for state 2 with a package present, chains into the project_viewer
 * onboarding. A static preference flag, off by default, records whether this onboarding is
 * allowed.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsTracker;
import resources.ColorIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.android.qmaker.core.uis.views.ToolbarUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QPackage;

import utils.IconUtils;

public class ManageCompatibilityOnboarding extends BaseOnboarding {

    public static String NAME = "manage_compatibility";


    /**
     * Values for the second start argument, stored in mode; a missing argument gives 0, which
     * equals MODE_TOTAL.
     */
    public static int MODE_JOIN = 1;
    public static int MODE_TOTAL = 0;

    /**
     * Preference key built from NAME; isEnable reads it with false as the default.
     */
    private static String PREF_KEY_IS_ALLOWED = "allow_onboarding_" + NAME;

    private static final long DURATION_LATENCY_DEFAULT = 800;


    /**
     * Builds a one-target sequence on the toolbar overflow button with the shared onboarding
     * colors and starts it. When the activity has no toolbar it returns without starting anything,
     * so the listener gets no callback.
     */
    public static void driveAttentionOnPatchItemMenu(final FragmentActivity activity, String title, String desc, TapTargetSequence.Listener listener) {
        Toolbar toolbar = activity.findViewById(ViewIds.toolbar);
        if (toolbar == null)
            return;
        TapTargetSequence sequence = new TapTargetSequence(activity);

        TapTarget to = TapTarget.forToolbarOverflow(toolbar, title, desc)
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.onboarding_target)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black).id(toolbar.getId());


        sequence.targets(to).listener(listener);
        sequence.start();
    }

    /**
     * Removes focus from whichever view holds it before the overlay appears; returns whether a
     * focused view existed.
     */
    private boolean clearFocus(FragmentActivity act) {
        View curFocus = act.getCurrentFocus();
        if (curFocus != null) {
            curFocus.clearFocus();
            return true;
        }
        return false;
    }

    public static void setEnable(boolean enable) {
        QcmMaker.getInstance().getPreferences().putBoolean(PREF_KEY_IS_ALLOWED, enable);
    }

    public static boolean isEnable() {
        return QcmMaker.getInstance().getPreferences().getBoolean(PREF_KEY_IS_ALLOWED, false);
    }


    AnalyticsTracker analytics;
    QPackage targetQp;

    int mode = MODE_TOTAL;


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
    protected boolean onFinished(int state) {
        if (analytics != null) {
            analytics.logObdgShown(this, state);
        }
        if (targetQp != null) {
            // State 2 hands over to the project_viewer onboarding, passing NAME, true and the
            // package; state 1 returns false without calling the base class.
            if (state == 2) {
                getManager().startOnboarding(getActivity(), "project_viewer", NAME, true, targetQp);
            }

            if (state == 1) {
                return false;
            }
        }

        return super.onFinished(state);
    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] args) {
        // The first argument must be a QPackage; otherwise nothing is stored and false is
        // returned. The second argument, when present, is converted with IconUtils.toInt, and a
        // missing one is treated as 0.
        if (args.length > 0 && args[0] != null && args[0] instanceof QPackage) {
            targetQp = (QPackage) args[0];
            mode = IconUtils.toInt(args.length >= 2 ? args[1] : Integer.valueOf(0));
            return super.onPrepare(activity, args);
        }

        return false;
    }

    @Override
    public void onReset() {

    }

    private static final long DURATION_LATENCY_PLAY_MODE_PRESENTATION = 200;


    @Override
    protected void onStarted(final FragmentActivity activity) {
        // Kept in a field so onFinished can log through it later.
        this.analytics = AnalyticsTracker.getInstance(activity);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked after the delay because the activity may have closed during it.
                if (activity.isFinishing())
                    return;
                clearFocus(activity);
                String title, desc;
                title = activity.getString(ResourceIds.onboarding_compatibility_title) + "!";
                desc = activity.getString(ResourceIds.onboarding_compatibility_description);
                driveAttentionOnPatchItemMenu(activity, title, desc, new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {

                    }

                    @Override
                    public void onSequenceStep(TapTarget tapTarget, boolean targetClicked) {
                        // A tap on the target also clicks the real overflow button found by
                        // ToolbarUtils; whether tapped or not, this single step ends the
                        // onboarding with state 4.
                        if (targetClicked) {
                            Toolbar toolbar = activity.findViewById(ViewIds.toolbar);
                            if (toolbar != null) {
                                View btn = ToolbarUtils.findMenuItemView(toolbar);
                                if (btn != null) {
                                    btn.performClick();
                                }
                            }
                        }

                        notifyFinished(4);
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        notifyFinished(4);
                    }
                });
            }
        }, DURATION_LATENCY_DEFAULT);

    }
}
