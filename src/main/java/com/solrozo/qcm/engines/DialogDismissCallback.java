/*
 * Closes the progress dialog shown while a saved editor session loads; ProjectOpenHandler attaches
 * it through always, so it runs on both success and failure.
 */
package com.solrozo.qcm.engines;

import app.dialog.ProgressDialogFragment;
import app.promise.Task2;

class DialogDismissCallback implements Task2.TaskHost {
    final ProjectOpenHandler handler;
    final ProgressDialogFragment dialog;

    DialogDismissCallback(ProjectOpenHandler handler, ProgressDialogFragment dialog) {
        this.handler = handler;
        this.dialog = dialog;
    }

    public void dismissDialog(Task2.TaskResult result) {
        dialog.dismiss();
    }

    @Override
    public void onPromise(Object task) {
        dismissDialog((Task2.TaskResult) task);
    }
}
