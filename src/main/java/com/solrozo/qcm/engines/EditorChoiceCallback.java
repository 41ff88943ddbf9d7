/*
 * Receives the loaded editor session and asks the user whether to resume, discard or cancel it
 * before the pending open continues. The task and info held here are read by ChoiceClickListener,
 * which either proceeds with the task or clears the session through info.
 */
package com.solrozo.qcm.engines;

import androidx.fragment.app.FragmentActivity;

import app.dialog.Dialogs;
import app.promise.Task2;
import resources.DrawableIds;
import app.resources.ResourceIds;

import com.android.qmaker.core.app.editor.EditorLauncher;
import com.android.qmaker.core.app.editor.EditorSession;

class EditorChoiceCallback implements Task2.TaskHost {
    final ProjectOpenHandler handler;
    final EditorLauncher.OpenTask task;
    final EditorLauncher.OpenInfo info;

    EditorChoiceCallback(ProjectOpenHandler handler, EditorLauncher.OpenTask task, EditorLauncher.OpenInfo info) {
        this.handler = handler;
        this.task = task;
        this.info = info;
    }

    /**
     * The loaded result itself is not inspected; the cast of lastActivity relies on
     * ProjectOpenHandler having checked that it is a FragmentActivity before loading the session.
     */
    public void showChoiceDialog(EditorSession.Result result) {
        Dialogs.createMessageDialog((FragmentActivity) handler.process.maker.lastActivity, DrawableIds.session_dialog_icon,
                handler.process.maker.getString(ResourceIds.session_dialog_title),
                handler.process.maker.getString(ResourceIds.session_dialog_message),
                new String[]{handler.process.maker.getString(ResourceIds.session_choice_resume),
                        handler.process.maker.getString(ResourceIds.session_choice_discard),
                        handler.process.maker.getString(ResourceIds.session_choice_cancel)},
                new ChoiceClickListener(this));
    }

    @Override
    public void onPromise(Object result) {
        showChoiceDialog((EditorSession.Result) result);
    }
}
