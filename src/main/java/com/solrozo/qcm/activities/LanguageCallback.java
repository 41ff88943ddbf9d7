/*
 * Receives the language string picked from the activity's language menu. It writes the same string
 * to the row's value view and to the config, then schedules a save.
 */
package com.solrozo.qcm.activities;

import app.promise.CompletionCallback;

class LanguageCallback implements CompletionCallback<String> {

    final LanguageClickListener parent;

    LanguageCallback(LanguageClickListener parent) {

        this.parent = parent;
    }

    @Override
    public void onComplete(String result) {
        applyLanguage(result);
    }

    private void applyLanguage(String result) {

        parent.holder.valueView.setText(result);
        parent.config.setLanguage(result);
        parent.outer.activity.scheduleSave();
    }
}
