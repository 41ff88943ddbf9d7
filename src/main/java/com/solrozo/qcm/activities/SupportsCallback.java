/*
 * Stores the supports string picked from the menu in two places: the activity's settings manager
 * and the package summary's "supports" extra. It then schedules a save.
 */
package com.solrozo.qcm.activities;

import app.promise.CompletionCallback;

class SupportsCallback implements CompletionCallback<String> {

    final SupportsClickListener parent;

    SupportsCallback(SupportsClickListener parent) {

        this.parent = parent;
    }

    @Override
    public void onComplete(String result) {
        applySupports(result);
    }

    private void applySupports(String result) {

        parent.outer.activity.settingsManager.setSupports(result);
        parent.outer.activity.getQPackage().getSummary().putExtra("supports", result);
        parent.outer.activity.scheduleSave();
    }
}
