/*
 * Hooks into EditorLauncher to decide how a project opens and how open failures are answered.
 * prepareOpen runs an editor access check in single-workspace mode, then, if the project has a
 * saved session, loads it behind a progress dialog and hands the outcome to EditorChoiceCallback,
 * DialogErrorCallback and DialogDismissCallback. handleError picks an action, permission or
 * password dialog, or a failure toast, by error type.
 */
package com.solrozo.qcm.engines;

import android.content.ContextWrapper;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import app.dialog.CommonDialog;
import app.dialog.ProgressDialogFragment;
import app.dialogs.FileDialogs;
import app.promise.CompletionCallback;
import app.promise.Task2;
import app.resources.ResourceIds;
import resources.Strings;
import utils.ActivityScheduler;
import app.analytics.QuizValidator;

import com.android.qmaker.core.app.editor.EditorLauncher;
import com.android.qmaker.core.app.editor.EditorSession;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.BasePreviewActivity;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.security.SecurityManager;

class ProjectOpenHandler implements EditorLauncher.Callback {
    final QcmMaker.EnsureEngineStartedProcess process;

    ProjectOpenHandler(QcmMaker.EnsureEngineStartedProcess process) {
        this.process = process;
    }

    /**
     * Access check callback: it proceeds only when the check is not passed or its code is 3, and
     * then also runs the previewer handling when the project viewer is the target and the host is
     * a previewer.
     */
    private static void runIfReady(EditorLauncher.OpenTask task, FragmentActivity ac, Runnable starter, QuizValidator.CheckState result) {
        if (!result.isPassed() || result.getCode() == 3) {
            task.proceed();
            if (task.getInfo().getTargetClass() == ProjectViewerActivity.class && ac instanceof PreviewerActivity) {
                starter.run();
            }
        }
    }

    /**
     * Password or permission dialog result: reopens the package only when the pair's second value
     * is true; any exception from reopening is logged and shown as an unlock failure toast.
     */
    private static void installIfConfirmed(EditorLauncher.OpenInfo info, FragmentActivity ac, Pair<Integer, Boolean> result) {
        try {
            if (result.second)
                info.reopen();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.makeToastFromResource(ac, Strings.unlock_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only previewer hosts are handled. Content URIs that are not DocumentsContract documents are
     * logged to analytics, and the cached package for the path is dropped before any redirect.
     */
    private void handlePreviewerOpen(FragmentActivity ac, EditorLauncher.OpenInfo info, QPackage file) {
        if (ac instanceof PreviewerActivity) {
            String path = info.getPath();
            Uri uri = path != null ? Uri.parse(path) : null;
            if (path != null && path.startsWith("content://")
                    && !DocumentsContract.isDocumentUri(ac, uri))
                QcmMaker.getAnalytics().logEvent(file, "edit_content_provided", "previewer");
            BasePreviewActivity.removeCachedPackage(path);
            if (info.getTargetClass() == ProjectViewerActivity.class) {
                // A URI already in app storage just closes the previewer; otherwise the project
                // viewer is scheduled with ViewerRedirectCallback.
                if(QcmMaker.getAppStorage().contains(uri))
                    ac.finish();
                else ActivityScheduler.schedule(process.maker, info.getTargetClass(), new ViewerRedirectCallback(ProjectOpenHandler.this, ac), ActivityScheduler.DEFAULT_MODE);
            }
        }
    }

    @Override
    public boolean handleError(EditorLauncher.OpenInfo info, Throwable error) {
        ContextWrapper c = process.maker.getActiveActivity();
        if (c instanceof FragmentActivity) {
            FragmentActivity ac = (FragmentActivity) process.maker.getActiveActivity();
            if (error instanceof EditorLauncher.ActionRequiredException) {
                FileDialogs.buildEditorActionDialog(ac, (EditorLauncher.ActionRequiredException) error, info, ac instanceof PreviewerActivity);
                return true;
            }
            if (error instanceof SecurityManager.SecurityException) {
                QPackageImpl file = info.getQPackage();
                CompletionCallback listener = (o) -> installIfConfirmed(info, ac, (Pair<Integer, Boolean>) o);
                CommonDialog creator = null;

                // Permission protection is checked before encryption; a package with neither gets
                // no dialog, and the permission message variant depends on single-workspace mode.
                if (file.isPermissionProtected())
                    creator = FileDialogs.showPermissionDialog(ac, file,
                            ac.getString(QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE ? ResourceIds.permission_message_single : ResourceIds.permission_message),
                            true, listener);
                else if (file.isEncryptionProtected())
                    creator = FileDialogs.createPasswordDialog(ac, file, listener);
                if (creator != null)
                    creator.setShowKeyboard(false);
            } else
                Toast.makeText(ac, ResourceIds.open_failed, Toast.LENGTH_LONG).show();
        } else Toast.makeText(c != null ? c : process.maker, ResourceIds.open_failed, Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    public boolean prepareOpen(EditorLauncher.OpenTask task) {
        EditorLauncher.OpenInfo info = task.getInfo();
        if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE) {
            // Access is checked only when a last FragmentActivity exists and is not the project
            // viewer itself.
            FragmentActivity ac = (FragmentActivity) process.maker.getLastActivityIgnoringClass(FragmentActivity.class);
            if (ac!= null && ! (ac instanceof ProjectViewerActivity)) {
                QPackage file = info.getQPackage();
                Runnable starter = () -> handlePreviewerOpen(ac, info, file);

                // When checkAccess returns false the open is left to runIfReady; otherwise the
                // previewer handling runs at once and the session check below still applies.
                if (!QuizValidator.checkAccess(ac, QcmMaker.AccessMode.EDITOR, file, (o) -> runIfReady(task, ac, starter, (QuizValidator.CheckState) o)))
                    return true;
                else starter.run();
            }
        }
        if (info.hasSession() && process.maker.lastActivity != null && process.maker.lastActivity instanceof FragmentActivity) {
            ProgressDialogFragment progress = ProgressDialogFragment.createAndShow((FragmentActivity) process.maker.lastActivity,
                    process.maker.getString(ResourceIds.please_wait));
            Task2<EditorSession.Result> choiceCallback = info.loadSession();

            // Success shows the resume-or-discard dialog, failure proceeds without it, and the
            // progress dialog is dismissed in both cases.
            choiceCallback.then(new EditorChoiceCallback(ProjectOpenHandler.this, task, info)).error(new DialogErrorCallback(ProjectOpenHandler.this, task)).always(new DialogDismissCallback(ProjectOpenHandler.this, progress));
            return true;
        }
        // Reached with no session or no FragmentActivity to host the dialogs; nothing is proceeded
        // here.
        return false;
    }
}
