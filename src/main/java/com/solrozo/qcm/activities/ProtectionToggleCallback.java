/*
 * Acts on the enable or disable choice for package protection. Enabling opens the unlock-password
 * dialog and leaves the rest to OwnerPasswordCallback. Disabling looks up the owner password, asks
 * Quasatro to remove protection and schedules a save. A failure shows a toast, and a
 * SecurityException also opens the package editor with PermissionRetryCallback.
 */
package com.solrozo.qcm.activities;

import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;

import app.dialogs.FileDialogs;
import app.promise.CompletionCallback;
import app.resources.ResIdsBlockD;
import app.resources.ResourceIds;

import utils.StringUtils;

class ProtectionToggleCallback implements CompletionCallback<Boolean> {

    final ProtectionClickListener parent;

    ProtectionToggleCallback(ProtectionClickListener parent) {

        this.parent = parent;
    }

    @Override
    public void onComplete(Boolean result) {
        toggleProtection(result);
    }

    private void toggleProtection(Boolean result) {

        QPackage qpackage = parent.outer.activity.getQPackage();

        if (result) {

            FileDialogs.buildUnlockPasswordDialog(parent.outer.activity, qpackage,
                    parent.outer.activity.getString(ResourceIds.protection_dialog_title),
                    parent.outer.activity.getString(ResourceIds.protection_dialog_message) + " <font color=\"#D6423F\">" + parent.outer.activity.getString(ResourceIds.protection_dialog_warning) + "</font>",
                    new OwnerPasswordCallback(this))
                    .setMessageTextSize(parent.outer.activity.getResources().getDimension(ResIdsBlockD.dialog_message_text_size))
                    .enableLinks();

        } else {

            QcmMaker securityManager = QcmMaker.getInstance();

            try {

                // The cast requires the package to be a QcmFile. Any other QPackage type throws
                // ClassCastException, which the catch below turns into the failure toast.
                String ownerPassword = securityManager.getOwnerPasswordProvider().getPassword((QcmFile) qpackage);
                // fall back to the password kept in the intent when none is stored
                ownerPassword = StringUtils.isEmpty(ownerPassword) ? parent.outer.activity.getIntent().getStringExtra("ownerPassword") : ownerPassword;

                // The save is scheduled only if this call returns without throwing.
                Quasatro.disablePermissionProtection(qpackage, ownerPassword);
                parent.outer.activity.scheduleSave();

            } catch (Exception e) {

                // Only a security failure opens the editor. Every exception, including this one,
                // still shows the failure toast.
                if (e instanceof SecurityManager.SecurityException) {
                    FileDialogs.openPackageEditorChecked(parent.outer.activity, qpackage, null, true, new PermissionRetryCallback(this));
                }

                ToastUtils.makeToastFromResource(parent.outer.activity, ResourceIds.protection_disable_failed, Toast.LENGTH_LONG).show();
            }

            // This reads the protection state after the try, so the row matches the package
            // whether disabling worked or failed.
            parent.property.value = parent.outer.activity.getString(Quasatro.isPermissionProtected(qpackage) ? ResourceIds.state_enabled : ResourceIds.state_disabled);
            parent.holder.valueView.setText(parent.property.value);
        }
    }
}
