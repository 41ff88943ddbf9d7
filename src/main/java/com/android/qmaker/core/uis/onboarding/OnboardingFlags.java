package com.android.qmaker.core.uis.onboarding;

/** Whether an onboarding is still to be played (never shown, or marked pending again). */
public final class OnboardingFlags {
    private OnboardingFlags() {
    }

    public static boolean isEnabledFor(String group, String name) {
        return !OnboardingManager.isShown(group, name);
    }
}
