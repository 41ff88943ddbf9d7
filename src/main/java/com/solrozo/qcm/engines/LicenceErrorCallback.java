/*
 * Shows an error dialog when licence activation fails and lets the user retry with the
 * subscription id, token and source held in first, second and third. A retry reports its own
 * failure back to this same callback, so each failed attempt opens another dialog. The dialog also
 * gets a factory for a reward configuration with duration -1.
 */
package com.solrozo.qcm.engines;

import android.app.Activity;
import android.content.ContextWrapper;

import app.billing.dialogs.BillingDialogs;
import billing.ConfigProvider;
import app.promise.Task2;

import com.solrozo.qcm.activities.DialogActivity;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.Subscription;

class LicenceErrorCallback implements Task2.TaskHost {
    final LicenceUriHandler handler;
    final String first;
    final String second;
    final String third;

    LicenceErrorCallback(LicenceUriHandler handler, String first, String second, String third) {
        this.handler = handler;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Runs after a retried activation succeeds; it schedules auto-disable at the subscription's
     * expiry only if the error that opened the dialog, not a new one, is a ValidationException
     * carrying flag 2.
     */
    private static void applyExpiry(Throwable error, Subscription sub) {
        if (sub != null && error instanceof Monetizer.ValidationException && ((Monetizer.ValidationException) error).hasRequiredFlag(2)) {
            Monetizer.scheduleAutoDisable(sub.expiresAt);
        }
    }

    private static Task2<Subscription> retryRegistration(String subId, String token, String source, Throwable error, Task2.TaskHost callback) {
        return Monetizer.activateLicenceWithCallback(subId, token, source, (sub) -> applyExpiry(error, (Subscription) sub)).error(callback);
    }

    private static Monetizer.RewardConfiguration createDefaultConfig() {
        return ConfigProvider.getInstance()
                .newBuilder()
                .setDuration(-1L)
                .build();
    }

    public void handleRegistrationError(Throwable error) {
        ContextWrapper c = QcmMaker.getInstance();
        // The dialog prefers the active activity as context and falls back to the application
        // singleton when no activity is active.
        Activity a = QcmMaker.getInstance().getActiveActivity();
        if (a!= null) c = a;
        DialogActivity.showDialog(c, BillingDialogs.createErrorDialog(c, error,
                () -> retryRegistration(first, second, third, error, LicenceErrorCallback.this),
                LicenceErrorCallback::createDefaultConfig));
    }

    @Override
    public void onPromise(Object error) {
        handleRegistrationError((Throwable) error);
    }
}
