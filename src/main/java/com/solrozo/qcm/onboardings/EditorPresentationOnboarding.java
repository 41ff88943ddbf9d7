/*
 * Onboarding named "overview" whose reset and start hooks both do nothing, so starting it shows
 * the user nothing.
 */
package com.solrozo.qcm.onboardings;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;

public class EditorPresentationOnboarding extends BaseOnboarding {
    public static final String NAME = "overview";

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(FragmentActivity ActivityHost) {

    }
}
