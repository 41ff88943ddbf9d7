/*
 * Relays dialog clicks. A positive click is forwarded to the listener kept in the holder, but it
 * reports the dialog and button id fixed at construction rather than the ones actually clicked.
 * Every other button runs the fallback action instead.
 */
package app.dialogs;

import android.content.DialogInterface;

import app.cache.NullableParcelable;
import app.dialog.CommonDialog;

/**
 * Passes a positive click on to the held listener; any other button runs the fallback action.
 */
class ConfirmClickListener implements CommonDialog.ButtonClickListener {
    final NullableParcelable listenerHolder;
    final CommonDialog dialog;
    final int buttonId;
    final Runnable fallbackAction;

    ConfirmClickListener(NullableParcelable holder, CommonDialog dialog, int buttonId, Runnable fallback) {
        this.listenerHolder = holder;
        this.dialog = dialog;
        this.buttonId = buttonId;
        this.fallbackAction = fallback;
    }

    @Override
    public void onClick(CommonDialog clicked, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The holder may hold nothing; a positive click is then dropped, and the fallback does
            // not run either.
            Object holderValue = this.listenerHolder.getValue();
            if (holderValue != null) {
                CommonDialog.ButtonClickListener outerListener = (CommonDialog.ButtonClickListener) holderValue;
                outerListener.onClick(this.dialog, this.buttonId);
            }
        } else {
            this.fallbackAction.run();
        }
    }
}
