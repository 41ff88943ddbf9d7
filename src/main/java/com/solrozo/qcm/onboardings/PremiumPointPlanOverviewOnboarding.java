/*
 * Sets the monetizer mode, then posts a 200 ms delayed task on the main thread that shows the home
 * group's points plan onboarding on a FragmentActivity obtained from QcmMaker. This onboarding
 * finishes with reason 2 right after posting, before the other one appears. The manager is
 * captured beforehand for use inside the lambda.
 */
package com.solrozo.qcm.onboardings;

import androidx.fragment.app.FragmentActivity;

import app.premium.EditorPremiumController;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.quasatro.core.utils.PayLoad;

public class PremiumPointPlanOverviewOnboarding extends BaseOnboarding {

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(FragmentActivity activity) {
        final OnboardingManager manager = getManager();
        Monetizer.setMode(EditorPremiumController.EVENT_NAMES);
        QcmMaker.postDelayedOnMain(() -> manager.showWithListener(QcmMaker.getInstance().getActivityOfClass(FragmentActivity.class),
                "home",
                "switch_premium_points_plan_onboarding",
                true,
                null,
                new BaseOnboarding.OnFinishListener() {
                    @Override
                    public void onOnboardingFinished(BaseOnboarding onboarding, int reason, PayLoad data) {
                        // Any finish reason other than 1 applies the reward suggestion.
                        if (reason != 1)
                            Monetizer.applyRewardSuggestion(true, false);
                    }
                }), 200);
        notifyFinished(2);
    }

}
