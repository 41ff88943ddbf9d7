/*
 * Handles the completion of a licence sync by refreshing the licence through the monetizer
 * session. Built from an AboutActivity, it then toasts, opens the welcome screen and finishes that
 * activity. Built from a click listener, it toasts on the listener's activity and recreates it
 * instead.
 */
package com.solrozo.qcm.activities;

import android.widget.Toast;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.LicenceManager;

import java.util.HashMap;

import async.AsyncTask;

class LicenceRefreshCallback implements AsyncTask.PromiseCallback {

    final AboutActivity activity;
    final LicenceRefreshClickListener clickListener;

    LicenceRefreshCallback(AboutActivity activity) {
        super();
        this.activity = activity;
        this.clickListener = null;
    }

    LicenceRefreshCallback(LicenceRefreshClickListener listener) {
        this.activity = null;
        clickListener = listener;
    }

    /**
     * Relies on the AboutActivity constructor, because it uses that activity for the toast, the
     * welcome screen and finish.
     */
    private void onLicencesRefreshed(HashMap result) {
        Toast.makeText(activity, "Licences refreshed", Toast.LENGTH_LONG).show();
        WelcomeActivity.start(activity);
        activity.finish();
    }


    public void fetchLicences(AsyncTask task) {
        QcmMaker.getInstance().getMonetizerSession().refreshLicence().then(value -> {
            onLicencesRefreshed((HashMap) value);
        });
    }

    @Override
    public void onPromise(Object value) {
        // A callback built from a click listener takes this branch and never reaches
        // fetchLicences.
        if (clickListener != null) {
            LicenceManager licenceManager = QcmMaker.getInstance().getMonetizerSession();
            licenceManager.refreshLicence().then(map -> showRefreshedToast((HashMap) map));
            return;
        }
        fetchLicences((AsyncTask) value);
    }

    /**
     * Recreating the listener's activity reloads its screen after the licence refresh.
     */
    private void showRefreshedToast(HashMap map) {
        Toast.makeText(clickListener.activity,
                "Licences refreshed",
                Toast.LENGTH_LONG).show();
        clickListener.activity.recreate();
    }
}
