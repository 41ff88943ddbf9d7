/*
 * Takes the integer mode picked in the activity's sort menu and shows its display name from
 * DateFormatter.getCorrectionModeName. It stores that same integer as the config's show-correction
 * mode and schedules a save.
 */
package com.solrozo.qcm.activities;

import app.cache.DateFormatter;
import app.promise.CompletionCallback;

class CorrectionModeCallback implements CompletionCallback<Integer> {

    final CorrectionModeClickListener parent;

    CorrectionModeCallback(CorrectionModeClickListener parent) {

        this.parent = parent;
    }

    @Override
    public void onComplete(Integer result) {
        applyCorrectionMode(result);
    }

    private void applyCorrectionMode(Integer result) {

        parent.holder.valueView.setText(DateFormatter.getCorrectionModeName(parent.outer.activity, result));
        parent.config.setShowCorrectionMode(result);
        parent.outer.activity.scheduleSave();
    }
}
