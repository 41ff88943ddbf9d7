/*
 * Finishes turning protection on after the unlock-password dialog from ProtectionToggleCallback
 * returns a password and a success flag. The row shows enabled or disabled according to the flag,
 * and a save is scheduled. On success the password is kept in the activity's intent.
 */
package com.solrozo.qcm.activities;

import android.content.Intent;

import androidx.core.util.Pair;

import app.promise.CompletionCallback;
import app.resources.ResourceIds;

class OwnerPasswordCallback implements CompletionCallback<Pair<String,Boolean>> {

    final ProtectionToggleCallback parent;

    OwnerPasswordCallback(ProtectionToggleCallback parent) {

        this.parent = parent;
    }

    @Override
    public void onComplete(Pair<String, Boolean> result) {
        applyOwnerPassword(result);
    }

    private void applyOwnerPassword(Pair<String, Boolean> result) {

        if (parent.parent.outer.activity.isFinishing()) return;

        parent.parent.property.value = parent.parent.outer.activity.getString(result.second ? ResourceIds.state_enabled : ResourceIds.state_disabled);
        parent.parent.holder.valueView.setText(parent.parent.property.value);
        parent.parent.outer.activity.scheduleSave();

        Intent intent = parent.parent.outer.activity.getIntent();

        // This intent extra is the fallback that ProtectionToggleCallback reads when no owner
        // password is stored.
        if (result.second) {
            intent.putExtra("ownerPassword", result.first);
            parent.parent.outer.activity.setIntent(intent);
        }
    }
}
