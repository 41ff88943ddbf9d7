/*
 * Acts as a relay: it finishes with state 3 as soon as it starts. When it finishes, it starts
 * "welcome_v1" or "welcome_v2" with the arguments it was prepared with, then reports that
 * onboarding's result as its own.
 */
package com.solrozo.qcm.onboardings;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.utils.PayLoad;

public class WelcomeOnboarding extends BaseOnboarding {
    public static final String NAME = "welcome";
    static boolean DEBUG;
    /**
     * Saved in onPrepare so the same arguments reach the follow-up onboarding.
     */
    Object[] vars;
    @Override
    protected boolean onFinished(int state) {
        final OnboardingManager onBoardingManager = getManager();
        final FragmentActivity activity = getActivity();

        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starts 500 ms later; DUAL workspace mode selects "welcome_v1", and any other
                // mode selects "welcome_v2".
                onBoardingManager.start(activity, "home", QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL ? "welcome_v1" : "welcome_v2", true, vars, new OnboardingStateListener() {
                    @Override
                    public void onPrepare(BaseOnboarding baseOnboarding) {

                    }

                    @Override
                    public void onPrepared(BaseOnboarding baseOnboarding) {

                    }

                    @Override
                    public void onOnboardingStarted(BaseOnboarding baseOnboarding) {

                    }

                    @Override
                    public void onOnboardingFinished(BaseOnboarding baseOnboarding, int resultState, PayLoad payLoad) {
                        notifyFinished(resultState);
                        // This onboarding is marked completed for any result other than 3, so a
                        // follow-up ending with 3 leaves it not completed.
                        if (resultState != 3)
                            OnboardingManager.markCompleted(WelcomeOnboarding.this);
                    }
                });
            }
        }, 500);
        return super.onFinished(state);
    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] vars) {
        this.vars = vars;
        return super.onPrepare(activity, vars);
    }



    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(FragmentActivity fragmentActivity) {
        notifyFinished(3);
    }
}
