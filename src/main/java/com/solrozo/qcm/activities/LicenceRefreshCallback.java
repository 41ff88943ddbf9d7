package com.solrozo.qcm.activities;

import android.widget.Toast;

import com.solrozo.qcm.engines.QcmMaker;

import java.util.HashMap;

import async.AsyncTask;

/**
 * After the licence sync, reloads the licences. Once they are reloaded, it opens the welcome
 * screen and finishes the about activity.
 */
class LicenceRefreshCallback implements AsyncTask.PromiseCallback {

    final AboutActivity activity;

    LicenceRefreshCallback(AboutActivity activity) {
        super();
        this.activity = activity;
    }

    private void onLicencesRefreshed(HashMap result) {
        Toast.makeText(activity, "Licences refreshed", Toast.LENGTH_LONG).show();
        WelcomeActivity.start(activity);
        activity.finish();
    }


    public void fetchLicences(AsyncTask task) {
        QcmMaker.getInstance().getMonetizerSession().reloadLicences().then(value -> {
            onLicencesRefreshed((HashMap) value);
        });
    }

    @Override
    public void onPromise(Object value) {
        // The task from the sync is passed on as an AsyncTask.
        fetchLicences((AsyncTask) value);
    }
}
