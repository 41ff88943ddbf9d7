/*
 * Handles the button pressed in the saved-session dialog shown by EditorChoiceCallback. The
 * positive button proceeds with the pending open task at once. The negative one clears the session
 * first and lets ResultToastCallback proceed once clearing succeeds. Any other button value does
 * nothing, leaving the task unopened.
 */
package com.solrozo.qcm.engines;

import android.app.Dialog;
import android.widget.Toast;

import app.dialog.CommonDialog;
import app.resources.ResourceIds;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;

class ChoiceClickListener implements CommonDialog.ButtonClickListener {
    final EditorChoiceCallback choiceCallback;

    ChoiceClickListener(EditorChoiceCallback choiceCallback) {
        this.choiceCallback = choiceCallback;
    }

    @Override
    public void onClick(CommonDialog dialog, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
            // Opens the editor instead of the project viewer.
            if (choiceCallback.task.getIntent().getComponent().getClassName().contains(ProjectViewerActivity.class.getSimpleName()))
                choiceCallback.task.getIntent().setClass(choiceCallback.handler.process.maker.lastActivity, EditorActivity.class);

            choiceCallback.task.proceed();
        } else if (which == Dialog.BUTTON_NEGATIVE) {
            // The wait toast covers the asynchronous clear; only its success path is followed,
            // through then.
            ToastUtils.makeToastFromResource(choiceCallback.handler.process.maker.lastActivity, ResourceIds.please_wait, Toast.LENGTH_SHORT).show();
            choiceCallback.info.clearSession().then(new ResultToastCallback(this));
        }
    }
}
