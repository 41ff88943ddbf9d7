/*
 * Lets a listener receive the onboarding callbacks typed as an OnboardingFlow. Each default
 * BaseOnboarding method casts the onboarding it gets and forwards it, with the same state and
 * result, to the flow-typed overload.
 */
package com.android.qmaker.core.uis.onboarding;

import com.quasatro.core.utils.PayLoad;

/**
 * A running onboarding seen as a flow of steps (BaseOnboarding is one); its
 * Listener gets the onboarding's prepare/start/finish events.
 */
public interface OnboardingFlow {
    interface Listener extends BaseOnboarding.Callback {
        void onPrepare(OnboardingFlow flow);

        void onPrepared(OnboardingFlow flow);

        void onOnboardingStarted(OnboardingFlow flow);

        void onOnboardingFinished(OnboardingFlow flow, int state, PayLoad result);

        @Override
        default void onPrepare(BaseOnboarding onboarding) {
            // The cast holds for every BaseOnboarding because BaseOnboarding implements
            // OnboardingFlow. An implementer therefore writes only the four flow-typed methods,
            // and a manager callback reaches them through these defaults.
            onPrepare((OnboardingFlow) onboarding);
        }

        @Override
        default void onPrepared(BaseOnboarding onboarding) {
            onPrepared((OnboardingFlow) onboarding);
        }

        @Override
        default void onOnboardingStarted(BaseOnboarding onboarding) {
            onOnboardingStarted((OnboardingFlow) onboarding);
        }

        @Override
        default void onOnboardingFinished(BaseOnboarding onboarding, int state, PayLoad result) {
            onOnboardingFinished((OnboardingFlow) onboarding, state, result);
        }
    }
}
