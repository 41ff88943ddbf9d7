/*
 * Exports a quiz file after the user confirms, through a dialog built on LoadingDialog. The static
 * show methods create the dialog and show it, optionally loading the file first behind a progress
 * dialog. Pressing the positive button checks the author, then storage access (a workspace folder
 * under scoped storage, or all-files access through request code 222), and finally runs the export
 * on a new thread. Results come back on handler as a toast and a boolean on the
 * CompletionListener. The inherited fields file and callback are set by create before any of this
 * runs.
 */
package app.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.bootstrap.PackageFeatures;
import app.bootstrap.WorkspaceStorage;
import app.cache.FileLoader;
import app.cache.PermissionUtils;
import app.core.AnalyticsProvider;
import app.promise.CompletionCallback;
import app.promise.CompletionListener;
import app.promise.ResultCallback;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;
import app.util.BusyIndicator;
import utils.StringUtils;

import com.android.qmaker.core.uis.views.Toaster;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.workers.QMService;
import com.quasatro.core.io.QcmFile;

@Deprecated
public class ExportDialog extends LoadingDialog {

    /**
     * When false, a successful export skips the toast but still reports true to the callback;
     * changed through setShowSuccessMessage.
     */
    boolean showSuccessMessage = true;

    public ExportDialog() {

    }

    /**
     * Creates and shows a new export dialog for the same quiz and callback, or returns null when
     * quiz is null; used to offer the export again after a permission is denied.
     */
    private static ExportDialog showIfValid(FragmentActivity activity, QcmFile quiz, CompletionListener callback) {
        if (quiz == null)
            return null;
        ExportDialog dialog = create(activity, quiz, callback);
        dialog.showDialog(activity);
        return dialog;
    }

    /**
     * Decides how storage access is obtained before saving. dismissAfterSuccess is the dialog to
     * close once saving starts or storage access is asked for; retries pass null because that
     * dialog is already gone.
     */
    private void ensureStorageAndSave(final FragmentActivity activity, DialogInterface dismissAfterSuccess) {
        if (activity == null || activity.isFinishing())
            return;

        WorkspaceStorage storage = QcmMaker.getAppStorage();

        // Under scoped storage without a chosen workspace, nothing can be written yet, so the
        // dialog closes and the user is asked to pick a folder. A non-null Uri from that picker
        // re-enters this method, which then finds the workspace and moves on; newlines in the
        // prompt become <br/> tags.
        if (storage.isScopedStorage() && !storage.hasWorkspace()) {
            if (dismissAfterSuccess != null)
                dismissAfterSuccess.dismiss();

            FileDialogs.buildStorageAccessDialog(activity, new CompletionCallback<Uri>() {
                @Override
                public void onComplete(Uri result) {
                    if (result != null) {
                        ensureStorageAndSave(activity, null);
                    }
                }
            }).setMessage(activity.getString(ResourceIds.msg_storage_access_required).replace("\n", "<br/>"));
            return;
        }

        // Saving goes ahead at once when all-files access is already held, or when
        // canAccessStorageStrict reports false, in which case no all-files request is made.
        if (PermissionUtils.hasAllFilesAccess(activity) || !PermissionUtils.canAccessStorageStrict(activity)) {
            saveInBackground(activity);

            if (dismissAfterSuccess != null)
                dismissAfterSuccess.dismiss();

            return;
        }

        // requestAllFilesAccess is given this fragment, so it must still be attached to an
        // activity and a context.
        if (getActivity() == null || getContext() == null)
            return;

        // Request code 222 is the one onRequestPermissionsResult matches to start the service and
        // save.
        PermissionUtils.requestAllFilesAccess(this, 222);
    }

    /**
     * The failure toast names the file only; the throwable has already been logged by the export
     * thread.
     */
    private void notifySaveFailed(final Context context, final Throwable error) {
        // Called from the export thread, so the toast and the callback are posted through
        // handler.
        handler.post(new Runnable() {

            @Override
            public void run() {

                String message = String.format(context.getString(ResourceIds.msg_export_failed), StringUtils.forDisplay(file.getName()));
                Toaster.makeToast(context, message, 1).show();

                if (callback != null)
                    callback.onComplete(false);
            }
        });
    }

    private void notifySaveSucceeded(final Context context) {
        // Posted through handler like notifySaveFailed, since it is called from the export thread.
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (showSuccessMessage) {
                    String message = context.getString(ResourceIds.msg_export_done);
                    Toaster.makeToast(context, message, 1).show();
                }

                if (callback != null)
                    callback.onComplete(true);
            }
        });
    }

    /**
     * Builds the dialog without showing it: a read-only confirmation with the quiz title in the
     * message and cancel and export buttons. file is assigned directly and through setFile, and
     * callback later receives true or false.
     */
    private static ExportDialog create(FragmentActivity activity, QcmFile quiz, CompletionListener callback) {
        ExportDialog exportDialog = new ExportDialog();
        exportDialog.setIcon(ResIdsBlockE.ic_export);
        exportDialog.setInputEnabled(false);
        exportDialog.file = quiz;
        exportDialog.setFile(quiz);
        exportDialog.setContentLayout(ResIdsBlockG.dialog_export);
        exportDialog.setTitle(activity.getString(ResourceIds.title_export));
        exportDialog.setMessage(String.format(activity.getString(ResourceIds.msg_export_confirm), StringUtils.forDisplay(quiz.getTitle())));
        exportDialog.setNegativeButtonText(activity.getString(ResourceIds.action_cancel));
        exportDialog.setPositiveButtonText(activity.getString(ResourceIds.action_export));
        exportDialog.callback = callback;

        return exportDialog;
    }

    /**
     * Shows a non-cancelable progress dialog and the busy indicator, then exports on a new thread;
     * both are closed after the try block whether the export succeeded or threw.
     */
    private void saveInBackground(final FragmentActivity activity) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        BusyIndicator.show(activity);
        dialog.setMessage(activity.getString(ResourceIds.msg_exporting));
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        new Thread() {
            @Override
            public void run() {
                try {

                    // Under scoped storage the target is a workspace child Uri named after the
                    // file, with .qcm appended unless the name already ends with it in any case:
                    // "Quiz" becomes "Quiz.qcm", "quiz.QCM" stays. Outside scoped storage null is
                    // passed to export.
                    String uri = QcmMaker.getAppStorage().isScopedStorage() ?
                            QcmMaker.getAppStorage().buildChildUri(file.getName().toLowerCase().endsWith(".qcm") ? file.getName() : (file.getName() + ".qcm")).toString()
                            : null;

                    // Feature collection runs inside the same try as the export, so an exception
                    // from either ends in the failure path.
                    PackageFeatures.collectUsedFeatures(activity, file);
                    AnalyticsProvider.getExporter().export(file, uri, false);

                    notifySaveSucceeded(activity);

                } catch (Exception e) {
                    // Any exception gives the failure toast and a false callback; nothing is
                    // rethrown.
                    e.printStackTrace();
                    notifySaveFailed(activity, e);
                }

                // Reached on both paths, so the progress dialog and busy indicator are closed
                // after success and failure alike.
                dialog.cancel();
                BusyIndicator.hide(activity);
            }
        }.start();
    }


    /**
     * Same as showWithOptionalLoad with async true: the file is loaded first, then the dialog
     * appears.
     */
    public static ExportDialog show(final FragmentActivity activity, final QcmFile file, final CompletionListener listener) {
        return showWithOptionalLoad(activity, file, true, listener);
    }

    /**
     * Returns null for a null file; otherwise returns the dialog at once, even when async delays
     * showing it until loading finishes. With async false the dialog is shown immediately.
     */
    public static ExportDialog showWithOptionalLoad(final FragmentActivity activity, final QcmFile file, final boolean async, final CompletionListener listener) {
        if (file == null)
            return null;

        final ExportDialog exportDialog = create(activity, file, listener);
        exportDialog.setLoadInBackground(async);

        if (async) {
            final ProgressDialog pd = new ProgressDialog(activity);
            pd.setMessage(activity.getString(ResourceIds.msg_loading));
            pd.show();
            // pd is cancelled only in onFinished; onSuccess and onError leave it to that call.
            FileLoader.load(file, new ResultCallback<QcmFile>() {
                @Override
                public void onSuccess(QcmFile qcm) {
                    exportDialog.showDialog(activity);
                }

                @Override
                public void onError(Throwable error) {
                    // Inside ProjectViewerActivity the error dialog gets closeWhenReopen false, so
                    // it offers only an OK button unless repair is possible; any button then
                    // reports false to the listener.
                    boolean closeWhenClick = !(activity instanceof ProjectViewerActivity);
                    MessageDialog2.createError(activity, ResIdsBlockE.ic_export, activity.getString(
                            ResourceIds.title_load_error), file, error, closeWhenClick, new CompletionCallback<Integer>() {
                        @Override
                        public void onComplete(Integer result) {
                            if (listener != null)
                                listener.onComplete(false);
                        }
                    });
                }

                @Override
                public void onFinished(boolean success) {
                    pd.cancel();
                }
            });
        } else
            exportDialog.showDialog(activity);

        return exportDialog;
    }

    /**
     * Looks the file up by path through the file manager; a lookup that yields null makes this
     * return null without showing anything.
     */
    public static ExportDialog showByPath(FragmentActivity activity, String path, boolean async, CompletionListener listener) {
        final QcmFile file = AnalyticsProvider.getFileManager().getFile(path);
        return showWithOptionalLoad(activity, file, async, listener);
    }

    @Override
    protected void onLoadFailed(final QcmFile file, Throwable error) {
        // Called when loading inside the dialog fails: shows the load error dialog, with the same
        // ProjectViewerActivity rule as showWithOptionalLoad, and closes this dialog.
        MessageDialog2.showError(getActivity(), ResIdsBlockE.ic_export, getString(ResourceIds.title_load_error), this.file, error, !(getActivity() instanceof ProjectViewerActivity));
        dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array counts as denied. The denial message's button opens a new export
        // dialog for the same file and callback, since this one is cancelled below.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            final FragmentActivity activity = getActivity();
            MessageDialog.showDialogWithButtons(activity, ResIdsBlockE.ic_message, getString(ResourceIds.title_permission_denied), getString(ResourceIds.msg_permission_denied), new String[]{getString(ResourceIds.action_ok)}, new CompletionCallback<Integer>() {
                @Override
                public void onComplete(Integer result) {
                    showIfValid(activity, file, callback);
                }
            });
        } else {
            switch (requestCode) {
                // Only request code 222, sent by ensureStorageAndSave, leads to work here:
                // QMService is started before the export thread.
                case 222:
                    QMService.startService(getActivity());
                    saveInBackground(getActivity());
                    break;
            }
        }

        // Cancelled in every case; a granted save continues under saveInBackground's own progress
        // dialog.
        getDialog().cancel();
    }

    public void setShowSuccessMessage(boolean showSuccessMessage) {
        this.showSuccessMessage = showSuccessMessage;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);

        if (which == DialogInterface.BUTTON_POSITIVE) {
            final FragmentActivity activity = getActivity();

            // With an author defined, or when confirmBuildWithoutAuthor returns false, storage is
            // checked at once and this dialog closes once saving starts. When it returns true,
            // this dialog closes now and saving waits for that confirmation's callback, which
            // calls ensureStorageAndSave for any result with nothing left to dismiss.
            if (AnalyticsProvider.isAuthorDefined() || !FileDialogs.confirmBuildWithoutAuthor(activity, new CompletionCallback<Integer>() {
                @Override
                public void onComplete(Integer result) {
                    ensureStorageAndSave(activity, null);
                }
            }))
                ensureStorageAndSave(activity, dialog);
            else
                dialog.dismiss();
        }
    }

    @Override
    protected void onPostLayout(View contentView) {
        super.onPostLayout(contentView);
    }

}
