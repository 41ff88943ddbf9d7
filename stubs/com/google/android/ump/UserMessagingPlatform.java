// Stand-in for Google's User Messaging Platform com.google.android.ump.UserMessagingPlatform (not
// served by any registry here). Consent is not required here: loadAndShowConsentFormIfRequired
// ends at once without a form (no error), and since no form exists, loadForm and
// showPrivacyOptionsForm report a FormError. Results come on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final int INTERNAL_ERROR = 1;
    private static final ConsentInformation CONSENT_INFORMATION = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT_INFORMATION;
    }

    public static void loadForm(Context context, OnConsentFormLoadSuccessListener onSuccess, OnConsentFormLoadFailureListener onFailure) {
        post(() -> onFailure.onConsentFormLoadFailure(new FormError(INTERNAL_ERROR, "No available form can be built.")));
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        post(() -> listener.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        post(() -> listener.onConsentFormDismissed(new FormError(INTERNAL_ERROR, "Privacy options form is not required.")));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
