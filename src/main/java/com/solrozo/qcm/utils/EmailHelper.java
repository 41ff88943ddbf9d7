package com.solrozo.qcm.utils;

import android.app.Activity;

import com.quasatro.quizzer.core.R;

import app.bootstrap.FeedbackManager;

/**
 * E-mails written to the app's team from the user's mail app.
 */
public final class EmailHelper {
    private EmailHelper() {
    }

    /** Asks the team by e-mail for activation codes (the shop's alternative to the store). */
    public static void requestActivationCodes(Activity activity) {
        FeedbackManager.sendEmailIntent(activity, activity.getString(R.string.activation_code_pack), null);
    }
}
