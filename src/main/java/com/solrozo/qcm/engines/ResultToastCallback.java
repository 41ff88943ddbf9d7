/*
 * Runs after the discarded session is cleared: it shows a session-cleared toast and proceeds with
 * the pending open task; the Boolean result is not checked, so any delivered value proceeds.
 */
package com.solrozo.qcm.engines;

import android.widget.Toast;

import app.promise.Task2;
import app.resources.ResourceIds;

import com.android.quasatro.core.uis.views.ToastUtils;

class ResultToastCallback implements Task2.TaskHost {
    final ChoiceClickListener clickListener;

    ResultToastCallback(ChoiceClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void showResultToast(Boolean result) {
        ToastUtils.makeToastFromResource(clickListener.choiceCallback.handler.process.maker.lastActivity, ResourceIds.session_cleared, Toast.LENGTH_SHORT).show();
        clickListener.choiceCallback.task.proceed();
    }

    @Override
    public void onPromise(Object result) {
        showResultToast((Boolean) result);
    }
}
