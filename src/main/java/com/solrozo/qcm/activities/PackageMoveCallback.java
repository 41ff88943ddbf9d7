/*
 * Finishes a package move started from the previewer: when the move completes, the moved package
 * either reloads the previewer at its new URI, when opening was asked for, or is offered for
 * preview through a confirmation dialog.
 */
package com.solrozo.qcm.activities;

import android.util.Log;

import app.promise.CompletionCallback;

import com.quasatro.core.io.QPackage;

class PackageMoveCallback implements CompletionCallback<QPackage> {
    final PreviewerActivity activity;
    final boolean openAfterMove;

    PackageMoveCallback(PreviewerActivity activity, boolean run) {
        this.activity = activity;
        this.openAfterMove = run;
    }

    @Override
    public void onComplete(QPackage result) {
        onPackageMoved(result);
    }

    public void onPackageMoved(QPackage movedToTarget) {
        if (openAfterMove) {
            Log.d("PreviewerActivity", "moved_to=" + movedToTarget);
            activity.createTask(movedToTarget.getUriString());
        } else {
            activity.confirmEdit(movedToTarget);
        }
    }
}
