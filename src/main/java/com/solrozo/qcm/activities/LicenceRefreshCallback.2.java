package com.solrozo.qcm.activities;

import android.widget.Toast;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.LicenseInfo;

import java.util.HashMap;

import async.AsyncTask;

/**
 * Runs after the trial sync. It ignores the incoming info and refreshes the session licences. The
 * toast and recreate happen only when that refresh resolves.
 */
class LicenceRefreshCallback implements AsyncTask.PromiseCallback<LicenseInfo> {
    final LicenceRefreshClickListener clickListener;

    LicenceRefreshCallback(LicenceRefreshClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onPromise(LicenseInfo info) {
        LicenceManager licenceManager = QcmMaker.getInstance().getMonetizerSession();
        licenceManager.refreshLicence().then(map -> showRefreshedToast((HashMap) map));
    }

    private void showRefreshedToast(HashMap map) {
        Toast.makeText(clickListener.activity,
                "Licences refreshed",
                Toast.LENGTH_LONG).show();
        clickListener.activity.recreate();
    }
}
