/*
 * Opens an editable copy of a file. run checks workspace access and, lacking it, passes itself to
 * the permission dialog. Otherwise a naming dialog produces the copy, and openEditorCopy loads it
 * into the editor session and launches ProjectViewerActivity after 800 ms. Once the viewer's load
 * task settles, a non-cancelable dialog shows where the copy lives, with a link handled by
 * MoveFileLinkListener. With finishOnDone, a success listener on the editor task finishes the
 * original activity.
 */
package app.dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.analytics.AppUtils;
import async.AsyncTask;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;
import app.ui.NavigationHelper;

import com.android.qmaker.core.app.editor.EditorSession;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

class OpenEditorCopyTask implements Runnable {
    // region Fields
    final FragmentActivity fragmentActivity;
    final QcmFile file;
    final EditorSession.EditorHolder editor;
    final boolean finishOnDone;
// endregion

    OpenEditorCopyTask(FragmentActivity fragmentActivity, QcmFile file, EditorSession.EditorHolder editor, boolean finish) {
        this.fragmentActivity = fragmentActivity;
        this.file = file;
        this.editor = editor;
        this.finishOnDone = finish;
    }

    private void showOpenFilePicker(FragmentActivity fragmentActivity, QPackage copy, Activity activity, QPackage loaded) {
        // Wraps the copy's display path in an anchor so the message shows it as a clickable link.
        String path = "<a href='open_file_picker'>" + AppUtils.getPackageDisplayPath(fragmentActivity, copy) + "</a>";
        CommonDialog dialog = Dialogs.createMessageDialog((FragmentActivity) activity, ResIdsBlockE.ic_copy_location, activity.getString(ResourceIds.copy_location_title), activity.getString(ResourceIds.copy_location_message, path), new String[]{activity.getString(ResourceIds.copy_location_button)}, null);
        // The dialog can be closed only through its button, not by touching outside or cancelling.
        dialog.setLinkListener(new MoveFileLinkListener(this, activity, loaded)).setCancelableOnTouchOutside(false).makeNotCancelable();
    }

    private void openProjectViewer(FragmentActivity fragmentActivity, QPackage copy, Activity activity, int n) {
        ProjectViewerActivity projectViewerActivity = (ProjectViewerActivity) activity;
        // Waits for the viewer's load task; its result, the loaded package, is what the link
        // listener later receives.
        projectViewerActivity.getLoadTask().then(result -> {
            this.showOpenFilePicker(fragmentActivity, copy, activity, (QPackage) result);
        });
    }

    private void openEditorCopy(FragmentActivity fragmentActivity, QcmFile file, EditorSession.EditorHolder editor, boolean finish, QPackage copy) {
        // Skips everything if the activity is already finishing, for example when the user left
        // while naming the copy.
        if (fragmentActivity.isFinishing()) {
            return;
        }
        QcmMaker.getAnalytics().logPackageAction(file, "edit_a_copy", fragmentActivity.getClass().getSimpleName());
        EditorSession editorSession = editor.getEditor();
        // Passwords from the original file's config carry over to the session. Encryption and
        // permission protection are checked independently, so a file may supply both.
        if (file.isEncryptionProtected()) {
            editorSession.setUserPassword(file.getConfig().getUserPassword());
        }
        if (file.isPermissionProtected()) {
            editorSession.setOwnerPassword(file.getConfig().getOwnerPassword());
        }
        editorSession.setUri(copy.getUriString());
        Class clazz = QcmMaker.getHomeActivityClass();
        if (clazz != null) {
            Bundle bundle = new Bundle();
            // Records the home activity as the back-navigation target for the editor; this is
            // skipped when no home class is set.
            bundle.putParcelable("navigation_back_component_name", new ComponentName("com.solrozo.qcm.maker", clazz.getCanonicalName()));
            editorSession.setExtras(bundle);
        }
        AsyncTask asyncTask = editor.getTask();
        // Only with finish does the activity close, one second after the editor task succeeds,
        // through ShowIntentPromiseHandler.
        if (finish) {
            asyncTask.addSuccessListener(new ShowIntentPromiseHandler(this, fragmentActivity));
        }
        NavigationHelper.launchDelayed(fragmentActivity.getApplication(), ProjectViewerActivity.class, (launcher, n1) -> this.openProjectViewer(fragmentActivity, copy, launcher, n1), NavigationHelper.defaultOptions, 800L);
    }

    private static void showMessageIfAlive(FragmentActivity fragmentActivity, CommonDialog appCompatDialog) {
        // When the activity is finishing, the dialog's own context supplies the string; with
        // neither context, the title is left unchanged.
        Context alive = fragmentActivity.isFinishing() ? appCompatDialog.getContext() : fragmentActivity;
        if (alive != null) {
            appCompatDialog.setTitle(alive.getString(ResourceIds.copy_naming_title));
        }
    }

    @Override
    public void run() {
        if (QcmMaker.getAppStorage().hasWorkspaceAccess()) {
            FragmentActivity fragmentActivity = this.fragmentActivity;
            QcmFile qcmFile = this.file;
            FileDialogs.createNamingDialogProvider(this.fragmentActivity, this.file, false, result -> this.openEditorCopy(fragmentActivity, qcmFile, this.editor, this.finishOnDone, (QPackage) result)
            ).then(result -> {
                // The provider's result is the naming dialog itself, whose title is set here.
                OpenEditorCopyTask.showMessageIfAlive(fragmentActivity, (CommonDialog) result);
            });
        } else {
            FileDialogs.buildPermissionDialog(this.fragmentActivity, this);
        }
    }
}
