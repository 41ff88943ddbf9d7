/*
 * Applies the confirm-menu answer for smart choice. The row shows the enabled or disabled string
 * resource, the config's smart-choice flag takes the same value, and a save is scheduled.
 */
package com.solrozo.qcm.activities;

import app.promise.CompletionCallback;

import app.resources.ResourceIds;

class SmartChoiceCallback implements CompletionCallback<Boolean> {

    final SmartChoiceClickListener parent;

    SmartChoiceCallback(SmartChoiceClickListener parent) {

        this.parent = parent;
    }

    @Override
    public void onComplete(Boolean result) {
        applySmartChoice(result);
    }

    private void applySmartChoice(Boolean result) {
        parent.holder.valueView.setText(result ? ResourceIds.state_enabled : ResourceIds.state_disabled);
        parent.config.setSmartChoiceEnable(result);
        parent.outer.activity.scheduleSave();
    }
}
