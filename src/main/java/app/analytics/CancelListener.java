/*
 * Reports a cancelled dialog to the owning ShowDialogTask's listener as result 6 with that task's
 * code, when a listener is set.
 */
package app.analytics;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
    final ShowDialogTask owner;

    CancelListener(ShowDialogTask owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (owner.listener != null) {
            owner.listener.onResult(6, owner.code);
        }
    }
}
