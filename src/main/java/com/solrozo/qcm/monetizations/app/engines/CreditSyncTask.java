/*
 * Reads the current user's node in Firebase Realtime Database, then asks AdManager to add a credit
 * reward under the premium access key. execute() attaches a single-value listener and arms a
 * 15-second main-thread timeout, and whichever arrives first cancels the other. A snapshot that
 * exists goes straight to submitCredit(). An absent one first writes a record through
 * pushTimestamp(), whose write callback picks the amount. Results reach callers through the
 * AsyncTask notify methods, and the database field must be set by execute() first.
 */
package com.solrozo.qcm.monetizations.app.engines;

import android.os.Handler;
import android.os.Looper;

import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.monetizations.core.PremiumPointManager;
import com.solrozo.qcm.monetizations.core.SecureStorage;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;

import async.AsyncTask;

import utils.IconUtils;

class CreditSyncTask extends AsyncTask {

    /**
     * Reports zero whenever the new credit is not above the known one. Because the test is a
     * negated greater-than, a NaN difference also gives zero.
     */
    private void grantReward(final double knownAdsCredit, final Double newAdsCredit) {
        double addedCredit = newAdsCredit - knownAdsCredit;
        double reward = knownAdsCredit;
        if (!(addedCredit > 0.0)) reward = 0.0;
        notifySuccess(reward > 0.0 ? reward : 0.0);
    }

    private static void reportError(CreditSyncTask task, Throwable e) {
        task.notifyError(e);
    }

    private void onCommitted(Void given) {
        notifyCompleted();
    }

    /**
     * The listener is removed before failing with a SocketTimeoutException, 15000 ms after
     * onExecute attached it.
     */
    private void onTimeout(ValueEventListener listener) {
        database.removeEventListener(listener);
        notifyError(new SocketTimeoutException("The request took too many time to complete."));
    }

    /**
     * A failed write still submits credit, only with a different amount token than a successful
     * one. On success, the amount also depends on whether the user is ads-free.
     */
    private void onRequestResult(DatabaseError error, DatabaseReference reference) {
        if (error != null) {
            submitCredit("1M3g==");
        } else {
            submitCredit(Monetizer.isAdsFreeForUser() ? "4MzA=2" : "2MTFU=");
        }
    }

    DatabaseReference database;

    @Override
    protected void execute(AsyncTask.PromiseArgs e) {
        Handler handler = new Handler(Looper.getMainLooper());
        database = FirebaseDatabase.getInstance()
                .getReference(SecureStorage.decodeToken("7L3Jld2F2yZ7HMvd2Vs5Y29tZ5Q=="))
                .child(TrialManager.getInstance().getUserKey());

        final ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                // Clearing the handler drops the pending timeout, so the task does not also fail
                // with a timeout after this cancellation.
                handler.removeCallbacksAndMessages(null);
                notifyFailed(error.toException());
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                handler.removeCallbacksAndMessages(null);
                // When the snapshot exists, credit is submitted directly; otherwise a timestamp
                // is written first.
                if (snapshot.exists())
                    submitCredit("3Mg=2=");
                else
                    pushTimestamp();
            }
        };

        database.addListenerForSingleValueEvent(listener);
        // The timeout runs on the main looper. Removing it in both listener callbacks keeps a
        // result and a timeout from both being reported.
        handler.postDelayed(() -> onTimeout(listener), 15000);
    }


    void submitCredit(String creditCurrencyName) {
        AdManager adManager = AdManager.getInstance();
        // The balance is read before rewardFor so that grantReward can compare it with the value
        // the reward call returns.
        double knownAdsCredit = adManager.getRewardValue(PremiumPointManager.PREMIUM_ACCESS_KEY);
        adManager.rewardFor(PremiumPointManager.PREMIUM_ACCESS_KEY, IconUtils.toNumber(SecureStorage.decodeToken(creditCurrencyName)), SecureStorage.decodeToken("3d5F5qP09p7WD7=="))
                .onSuccess((given) -> grantReward(knownAdsCredit, (Double) given))
                .onError((given) -> reportError(this, (Throwable) given))
                .addCompletionListener((e) -> onCommitted(null));
    }

    void pushTimestamp() {
        // The anonymous LinkedHashMap keeps the two entries in insertion order. The completion
        // callback routes to onRequestResult, which submits credit whether or not the write
        // failed.
        database.setValue(new LinkedHashMap<String, Object>() {
            {
                put(SecureStorage.decodeToken("1d5GltZX7N0YW1w"), System.currentTimeMillis());
                put(SecureStorage.decodeToken("5dmVyc42lvb2kN4vZGU5="), 210);
            }
        }, (error, reference) -> onRequestResult(error, reference));
    }
}
