/*
 * Retry handler for a failed conversion, created by ConvertCallback; a click opens a new
 * compatibility dialog with the failed dialog's file and completion callback.
 */
package app.dialogs;

import android.view.View;

/**
 * Reopens the compatibility dialog for another attempt.
 */
class RetryClickListener implements View.OnClickListener {
    final ConvertCallback convertCallback;

    RetryClickListener(ConvertCallback convertCallback) {
        this.convertCallback = convertCallback;
    }

    @Override
    public void onClick(View v) {
        QcmCompatibilityDialog.newQcmCompatibilityDialog(convertCallback.activity,
                convertCallback.dialog.qcmFile, convertCallback.dialog.completionCallback);
    }
}
