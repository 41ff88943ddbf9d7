/*
 * Receives the outcome of the package editor that ProtectionToggleCallback opens after a security
 * failure. It schedules a save only when the pair's boolean is true; the string is not used.
 */
package com.solrozo.qcm.activities;

import androidx.core.util.Pair;

import app.promise.CompletionCallback;

class PermissionRetryCallback implements CompletionCallback<Pair<String,Boolean>> {

    final ProtectionToggleCallback parent;

    PermissionRetryCallback(ProtectionToggleCallback parent) {

        this.parent = parent;
    }

    @Override
    public void onComplete(Pair<String, Boolean> result) {
        onRetryResult(result);
    }

    private void onRetryResult(Pair<String, Boolean> result) {

        if (result.second)
        {
            parent.parent.outer.activity.scheduleSave();
        }
    }
}
