/*
 * Receives the text confirmed in the code-version input dialog. It shows the text as typed in the
 * row, stores its integer form from IconUtils.parseInt in the config, and then schedules a save.
 */
package com.solrozo.qcm.activities;

import app.promise.CompletionCallback;

import utils.IconUtils;

class CodeVersionCallback implements CompletionCallback<String> {

    final CodeVersionClickListener parent;

    CodeVersionCallback(CodeVersionClickListener parent) {

        this.parent = parent;
    }

    @Override
    public void onComplete(String result) {
        applyCodeVersion(result);
    }

    private void applyCodeVersion(String result) {
        parent.holder.valueView.setText(result);
        parent.config.setCodeVersion(IconUtils.parseInt(result));
        parent.outer.activity.scheduleSave();
    }
}
