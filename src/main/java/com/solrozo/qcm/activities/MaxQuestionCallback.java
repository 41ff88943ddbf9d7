/*
 * Takes the text confirmed in the max-question input dialog and shows it as typed. It stores the
 * parsed integer as the config's per-session question limit and schedules a save.
 */
package com.solrozo.qcm.activities;

import app.promise.CompletionCallback;

import utils.IconUtils;

class MaxQuestionCallback implements CompletionCallback<String> {

    final MaxQuestionClickListener parent;

    MaxQuestionCallback(MaxQuestionClickListener parent) {

        this.parent = parent;
    }

    @Override
    public void onComplete(String result) {
        applyMaxQuestions(result);
    }

    private void applyMaxQuestions(String result) {
        parent.holder.valueView.setText(result);
        parent.config.setMaxQuestionCountPerSession(IconUtils.parseInt(result));
        parent.outer.activity.scheduleSave();
    }
}
