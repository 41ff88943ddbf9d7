// Stand-in for Google's User Messaging Platform com.google.android.ump.ConsentForm (not served by
// any registry here): a consent form that can be shown. No form is required or available here,
// so none is ever loaded.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
