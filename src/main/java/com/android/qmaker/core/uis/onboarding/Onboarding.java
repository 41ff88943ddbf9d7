package com.android.qmaker.core.uis.onboarding;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.utils.PayLoad;

/**
 * The onboarding player as the screens see it: plays an onboarding of a group by name over an
 * activity, once unless forced. OnboardingManager is the one implementation (getInstance()).
 * Listener is told about the run; it gets this player.
 */
public abstract class Onboarding {

    public interface Listener extends BaseOnboarding.Callback {
        void onPrepare(Onboarding onboarding);

        void onPrepared(Onboarding onboarding);

        void onOnboardingStarted(Onboarding onboarding);

        void onOnboardingFinished(Onboarding onboarding, int state, PayLoad result);

        @Override
        default void onPrepare(BaseOnboarding onboarding) {
            onPrepare((Onboarding) onboarding.getManager());
        }

        @Override
        default void onPrepared(BaseOnboarding onboarding) {
            onPrepared((Onboarding) onboarding.getManager());
        }

        @Override
        default void onOnboardingStarted(BaseOnboarding onboarding) {
            onOnboardingStarted((Onboarding) onboarding.getManager());
        }

        @Override
        default void onOnboardingFinished(BaseOnboarding onboarding, int state, PayLoad result) {
            onOnboardingFinished((Onboarding) onboarding.getManager(), state, result);
        }
    }

    public static Onboarding getInstance() {
        return OnboardingManager.getInstance();
    }

    public static boolean isCompleted(String group, String name) {
        return OnboardingManager.isShown(group, name);
    }

    /** Plays it; when force is false only if it was never shown. */
    public abstract boolean play(FragmentActivity activity, String group, String name, boolean force, Object[] vars);

    /** Plays it when it was never shown (or when forced). */
    public abstract boolean playIfNeeded(FragmentActivity activity, String group, String name, boolean force);

    /** Ends the onboarding running over the activity, if any. */
    public abstract void dismiss(Activity activity);

    /** Passes an event (a permission result) to the onboarding running over the activity. */
    public abstract void onPermissionResult(Activity activity, int eventId, Bundle data);
}
