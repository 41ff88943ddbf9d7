/*
 * Used when loading a saved editor session fails: the error is dropped and the pending open task
 * proceeds without the session choice dialog.
 */
package com.solrozo.qcm.engines;

import app.promise.Task2;

import com.android.qmaker.core.app.editor.EditorLauncher;

class DialogErrorCallback implements Task2.TaskHost {
    final ProjectOpenHandler handler;
    final EditorLauncher.OpenTask task;

    DialogErrorCallback(ProjectOpenHandler handler, EditorLauncher.OpenTask task) {
        this.handler = handler;
        this.task = task;
    }

    public void onLoadFailed(Throwable error) {
        task.proceed();
    }

    @Override
    public void onPromise(Object task) {
        onLoadFailed((Throwable) task);
    }
}
