package com.android.qmaker.core.uis.onboarding;

/** Schedules an onboarding to be shown again (show) or not at all (hide). */
public final class OnboardingUtils {
    private OnboardingUtils() {
    }

    public static void show(String group, String name) {
        OnboardingManager.markPending(group, name);
    }

    public static void hide(String group, String name) {
        OnboardingManager.markCompleted(group, name);
    }
}
