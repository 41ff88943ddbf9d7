/*
 * Applies the answer from the confirm menu that AutoCorrectionClickListener opens. The row's value
 * text, the config's auto-correction flag and a scheduled save all follow from that one boolean.
 */
package com.solrozo.qcm.activities;

import app.promise.CompletionCallback;
import app.resources.ResourceIds;

class AutoCorrectionCallback implements CompletionCallback<Boolean> {

    final AutoCorrectionClickListener parent;

    AutoCorrectionCallback(AutoCorrectionClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onComplete(Boolean result) {
        applyAutoCorrection(result);
    }

    private void applyAutoCorrection(Boolean result) {

        parent.holder.valueView.setText(result ? ResourceIds.state_enabled : ResourceIds.state_disabled);
        parent.config.setAutoCorrectionEnable(result);
        parent.outer.activity.scheduleSave();
    }
}
