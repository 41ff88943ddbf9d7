package app.dialogs;

import android.content.DialogInterface;

import app.dialog.CommonDialog;

import com.solrozo.qcm.engines.QcmMaker;

/**
 * Handles the choice of the "file doesn't match" warning dialog:
 * -1 = pass the click on to the stored listener, other = proceed with the picked file.
 */
class FilePickerChoiceListener implements CommonDialog.ButtonClickListener {
    final UriAccessCheckCallback callback;
    final Runnable grantedAction;

    FilePickerChoiceListener(UriAccessCheckCallback callback, Runnable grantedAction) {
        this.callback = callback;
        this.grantedAction = grantedAction;
    }

    @Override
    public void onClick(CommonDialog dialog, int which) {
        // The positive button replays the original click through the stored listener; every other
        // button opens the picked file.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Object fallback = this.callback.dialogListener.fallback.getValue();
            // With no stored listener, the positive button only logs.
            if (fallback != null) {
                ((CommonDialog.ButtonClickListener) fallback).onClick(this.callback.dialog, this.callback.which);
            }
        } else {
            this.grantedAction.run();
        }
        // Logged for every button: Math.abs turns which = -1 into suffix 1 and -2 into suffix 2.
        QcmMaker.getAnalytics().logPackageAction(
                this.callback.dialogListener.file,
                "edit_wrong_file_picked_" + Math.abs(which),
                this.callback.dialogListener.activity.getClass().getSimpleName()
        );
    }
}
