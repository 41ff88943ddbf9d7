/*
 * Lets a listener receive the onboarding callbacks typed as an OnboardingStep. Each default
 * BaseOnboarding method casts the onboarding it gets and forwards it, with the same state and
 * result, to the step-typed overload.
 */
package com.android.qmaker.core.uis.onboarding;

import com.quasatro.core.utils.PayLoad;

/**
 * A running onboarding seen as one step of the app's guidance (BaseOnboarding is one); its
 * Listener gets the onboarding's prepare/start/finish events.
 */
public interface OnboardingStep {
    interface Listener extends BaseOnboarding.Callback {
        void onPrepare(OnboardingStep step);

        void onPrepared(OnboardingStep step);

        void onOnboardingStarted(OnboardingStep step);

        void onOnboardingFinished(OnboardingStep step, int state, PayLoad result);

        @Override
        default void onPrepare(BaseOnboarding onboarding) {
            // The cast holds for every BaseOnboarding because BaseOnboarding implements
            // OnboardingStep. An implementer writes only the four step-typed methods and receives
            // the manager's callbacks through these defaults.
            onPrepare((OnboardingStep) onboarding);
        }

        @Override
        default void onPrepared(BaseOnboarding onboarding) {
            onPrepared((OnboardingStep) onboarding);
        }

        @Override
        default void onOnboardingStarted(BaseOnboarding onboarding) {
            onOnboardingStarted((OnboardingStep) onboarding);
        }

        @Override
        default void onOnboardingFinished(BaseOnboarding onboarding, int state, PayLoad result) {
            onOnboardingFinished((OnboardingStep) onboarding, state, result);
        }
    }
}
