/*
 * Reacts to the three buttons of the file access dialog. The positive button opens the system
 * picker for octet-stream files and hands the choice to UriAccessCheckCallback, which reads this
 * object's fields to compare the picked uri with uri and to open the editor. The neutral button
 * runs neutralAction. The negative button asks the app storage for broad file access and, once it
 * is granted, opens the file in ProjectViewerActivity itself.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.analytics.AppUtils;
import app.cache.NullableParcelable;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.promise.CompletionCallback;
import app.resources.ResourceIds;
import app.ui.NavigationHelper;
import app.bootstrap.WorkspaceStorage.UriAlternatives;

import com.android.qmaker.core.app.editor.EditorSession;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QcmFile;

/**
 * Button click listener of the file access dialog:
 * -1 = open the system file picker and check that the same file is picked,
 * -3 (neutral) = run the neutral action,
 * -2 = request access to all the files.
 */
class FilePickerDialogListener implements CommonDialog.ButtonClickListener {
    final FragmentActivity activity;
    final QcmFile file;
    final Uri uri;
    final EditorSession.EditorHolder editor;
    final boolean finishOnSuccess;
    /**
     * Holds the listener that FilePickerChoiceListener re-invokes when the warning dialog's
     * positive button is pressed; the holder may be empty.
     */
    final NullableParcelable fallback;
    final Runnable neutralAction;
    /**
     * Read only on the negative path, where its file uri, when present, wins over the uri string
     * of file.
     */
    final UriAlternatives alternatives;

    FilePickerDialogListener(FragmentActivity activity, QcmFile file, Uri uri, EditorSession.EditorHolder editor, boolean finishOnSuccess, NullableParcelable fallback, Runnable neutralAction, UriAlternatives uriAlternatives) {
        this.activity = activity;
        this.file = file;
        this.uri = uri;
        this.editor = editor;
        this.finishOnSuccess = finishOnSuccess;
        this.fallback = fallback;
        this.neutralAction = neutralAction;
        alternatives = uriAlternatives;
    }

    @Override
    public void onClick(CommonDialog dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The picker starts at a uri derived from file, while the name shown to the user, and
            // later named in the warning, comes from uri.
            Uri openableUri = AppUtils.getOpenableUri(this.activity, this.file);
            String fileName = AppUtils.getUriFileName(this.activity, this.uri);
            FileDialogs.showMessage(this.activity, fileName);
            // The current dialog and which (always -1 on this branch) travel with the callback, so
            // a later forward to fallback reports the same dialog and button.
            Dialogs.pickMimeFile(this.activity, new UriAccessCheckCallback(this, dialog, fileName, which), openableUri, "application/octet-stream");
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            this.neutralAction.run();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            QcmMaker.getAppStorage().requestAccess(this.activity, new CompletionCallback() {
                private static void finishActivity(FragmentActivity fragmentActivity) {
                    fragmentActivity.finish();
                }

                public void onResult(Boolean ok) {
                    // A false result ends here with no toast or log. onComplete unboxes the
                    // result, so it must be a non-null Boolean.
                    if (ok) {
                        QcmMaker.getAnalytics().logPackageAction(FilePickerDialogListener.this.file, "edit_grant_all_files_access", FilePickerDialogListener.this.activity.getClass().getSimpleName());
                        String message = FilePickerDialogListener.this.activity.getString(ResourceIds.access_granted_message);
                        ToastUtils.makeToast(FilePickerDialogListener.this.activity, message, Toast.LENGTH_SHORT).show();
                        FilePickerDialogListener.this.editor.getEditor().openAs(ProjectViewerActivity.class).setDocumentUri(FilePickerDialogListener.this.alternatives.hasFileUri() ? FilePickerDialogListener.this.alternatives.getFileUri() : Uri.parse(FilePickerDialogListener.this.file.getUriString()));
                        FilePickerDialogListener.this.editor.getTask();
                        if (FilePickerDialogListener.this.finishOnSuccess) {
                            QcmMaker maker = QcmMaker.getInstance();
                            Class clazz = ProjectViewerActivity.class;
                            FragmentActivity fragmentActivity = FilePickerDialogListener.this.activity;
                            // Finishing is deferred: the runnable that finishes activity is handed
                            // to NavigationHelper together with ProjectViewerActivity and an 800
                            // ms delay.
                            NavigationHelper.launchDelayedWithRunnable(maker, clazz, () -> finishActivity(fragmentActivity), NavigationHelper.defaultOptions, 800L);
                        }
                    }
                }

                @Override
                public void onComplete(Object result) {
                    this.onResult((Boolean) result);
                }
            });
        }
    }
}
