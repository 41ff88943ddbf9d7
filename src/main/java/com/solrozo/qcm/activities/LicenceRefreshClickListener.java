/*
 * Tip listener that, when its tip is clicked, asks the TrialManager singleton for a new sync task
 * with argument 3 and attaches a LicenceRefreshCallback built from this listener; it does nothing
 * when no TrialManager instance exists.
 */
package com.solrozo.qcm.activities;

import android.view.View;

import com.solrozo.qcm.monetizations.core.TrialManager;

import app.tips.TipPresenter;

class LicenceRefreshClickListener implements TipPresenter.TipListener {
    final WelcomeActivity activity;

    LicenceRefreshClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTipClick(View view) {
        TrialManager trialLicence = TrialManager.getInstance();
        if (trialLicence != null) {
            trialLicence.newSyncTask(3)
                    .addCallback(new LicenceRefreshCallback(this));
        }

    }
}
