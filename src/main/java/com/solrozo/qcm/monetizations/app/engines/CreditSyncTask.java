package com.solrozo.qcm.monetizations.app.engines;

import android.os.Handler;
import android.os.Looper;

import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.monetizations.core.PremiumPointManager;
import com.solrozo.qcm.monetizations.core.SecureStorage;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.google.firebase.database.b_2;
import com.google.firebase.database.c_2;

import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;

import k9.h_2;

import tasks.AsyncTask;

import utils.IconUtils;

/**
 * Syncs the user's premium-access credit through a Firebase database node under the trial user
 * key, and fails if nothing answers within 15 s.
 */
class CreditSyncTask extends AsyncTask {

    /**
     * Passes the reward to the success callback. The value sent is never negative.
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
     * The listener goes to database.l before failing with a SocketTimeoutException, 15000 ms after
     * onExecute attached it.
     */
    private void onTimeout(h_2 listener) {
        database.l(listener);
        notifyError(new SocketTimeoutException("The request took too many time to complete."));
    }

    /**
     * The credit amount depends on how the write ended: one token on error, otherwise one of two
     * tokens chosen by whether the user is ads-free.
     */
    private void onRequestResult(k9.a_2 error, b_2 reference) {
        if (error != null) {
            submitCredit("1M3g==");
        } else {
            submitCredit(Monetizer.isAdsFreeForUser() ? "4MzA=2" : "2MTFU=");
        }
    }

    b_2 database;

    @Override
    protected void onExecute(AsyncTask.PromiseArgs e) {
        Handler handler = new Handler(Looper.getMainLooper());
        database = c_2.b()
                .f(SecureStorage.decodeToken("7L3Jld2F2yZ7HMvd2Vs5Y29tZ5Q=="))
                .u(TrialManager.getInstance().getUserKey());

        final h_2 listener = new h_2() {
            @Override
            public void a(k9.a_2 error) {
                // Both callbacks clear the handler so the pending timeout does not run after an
                // answer has arrived.
                handler.removeCallbacksAndMessages(null);
                notifyResult(error.h());
            }

            @Override
            public void b(com.google.firebase.database.a_2 snapshot) {
                handler.removeCallbacksAndMessages(null);
                // When snapshot.c() is true, credit is submitted directly; otherwise a timestamp
                // is written first.
                if (snapshot.c())
                    submitCredit("3Mg=2=");
                else
                    pushTimestamp();
            }
        };

        database.b(listener);
        // After 15000 ms with no answer, onTimeout reports a SocketTimeoutException.
        handler.postDelayed(() -> onTimeout(listener), 15000);
    }


    void submitCredit(String creditCurrencyName) {
        AdManager adManager = AdManager.getInstance();
        // Read before rewardFor so grantReward can compare the old credit with the new one.
        double knownAdsCredit = adManager.getRewardValue(PremiumPointManager.PREMIUM_ACCESS_KEY);
        adManager.rewardFor(PremiumPointManager.PREMIUM_ACCESS_KEY, IconUtils.toNumber(SecureStorage.decodeToken(creditCurrencyName)), SecureStorage.decodeToken("3d2X9eN85r4LJ5=="))
                .onSuccess((given) -> grantReward(knownAdsCredit, (Double) given))
                .onError((given) -> reportError(this, (Throwable) given))
                .onComplete((e) -> onCommitted((Void) e));
    }

    void pushTimestamp() {
        // Entries keep insertion order. Both keys are decoded tokens.
        database.z(new LinkedHashMap<String, Object>() {
            {
                put(SecureStorage.decodeToken("1d5GltZX7N0YW1w"), System.currentTimeMillis());
                put(SecureStorage.decodeToken("5dmVyc42lvb2kN4vZGU5="), 210);
            }
        }, (error, reference) -> onRequestResult(error, reference));
    }
}
