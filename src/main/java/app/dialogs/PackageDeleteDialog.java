/*
 * Asks the user to confirm deleting one or more packages, deletes each one through the file
 * operations service, and reports what happened. Every static factory ends in newPackagesDialog.
 * It stores the package list and the callback on the instance before showing the dialog, because
 * onCreate reads them to build the title and the HTML message. A positive click runs
 * deletePackages, which records each package as deleted or failed in a DeleteResult. It shows that
 * result unless showResult is false, then passes it to the callback. The activity field is set in
 * onCreate and cleared shortly after the view is destroyed.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.analytics.AppUtils;
import app.analytics.AnalyticsTracker;
import app.cache.DocumentUriUtils;
import app.dialog.CommonDialog;
import app.promise.CompletionCallback;
import resources.DrawableIds;
import app.resources.ResourceIds;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import utils.IconUtils;
import utils.StringUtils;

import app.text.ClickableLinkMovement;
import common.DeleteResult;

import app.core.AnalyticsProvider;

public class PackageDeleteDialog extends CommonDialog {
    /**
     * May be null; only newDialogForPackage, show and direct calls to newPackagesDialog can pass
     * one, so the other factories only display the result.
     */
    CompletionCallback callback;

    /**
     * The fields must be assigned before showDialog, because onCreate reads packages; a null or
     * empty list makes the dialog dismiss itself. Text input is disabled because a confirmation
     * needs none.
     */
    public static PackageDeleteDialog newPackagesDialog(FragmentActivity activity, List<QPackage> packages, CompletionCallback callback) {
        PackageDeleteDialog dialog = new PackageDeleteDialog();
        dialog.callback = callback;
        dialog.setInputEnabled(false);
        dialog.setIcon(DrawableIds.ic_delete);
        dialog.packages = packages;
        dialog.showDialog(activity, "QDialog");
        return dialog;
    }

    /**
     * Wraps the varargs with Arrays.asList and passes no callback.
     */
    public static PackageDeleteDialog newDialogForPackages(FragmentActivity activity, QPackage... packages) {
        return newPackagesDialog(activity, Arrays.asList(packages), null);
    }

    public static PackageDeleteDialog newDialogForList(FragmentActivity activity, List<QPackage> packages) {
        return newPackagesDialog(activity, packages, null);
    }

    public static PackageDeleteDialog newDialogForPackage(FragmentActivity activity, QPackage packageForDeleting, CompletionCallback callback) {
        return newPackagesDialog(activity, Collections.singletonList(packageForDeleting), callback);
    }

    /**
     * The previewer's name of newDialogForPackage.
     */
    public static PackageDeleteDialog show(FragmentActivity activity, QPackage packageForDeleting, CompletionCallback callback) {
        return newDialogForPackage(activity, packageForDeleting, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        activity = getActivity();


        try {


            // With nothing to confirm, the dialog closes before any text or buttons are built.
            if (this.packages == null || this.packages.isEmpty()) {
                dismiss();
                return;
            }

            String message;
            String title;
            // A single package gets its name in the message and its location as a tappable link;
            // several packages only get a count.
            if (this.packages.size() == 1) {
                final QPackage packageForDeleting = this.packages.get(0);
                final Uri packageUri = Uri.parse(packageForDeleting.getUriString());
                String path = AppUtils.getPackageDisplayPath(getActivity(), packageForDeleting);
                String name = AppUtils.getPackageFileName(getActivity(), packageForDeleting);
                title = getString(ResourceIds.title_delete_file);
                Uri folderUri = Uri.parse(path);
                // For a package that is neither a tree URI nor installed, and whose display path
                // is internal, the location shown is replaced by the URI from AppUtils.getFileUri.
                if (!DocumentUriUtils.isTreeUri(packageUri) && !AppUtils.isInstalledForUri(getActivity(), packageUri) && DocumentUriUtils.isInternalUri(folderUri)) {
                    folderUri = AppUtils.getFileUri(getContext(), packageForDeleting);
                }
                String folderUriText = folderUri.toString();
                int lastSegmentStart = folderUriText.lastIndexOf('/') + 1;
                String parentUriText = "<a href='#browse'>" + folderUriText.substring(0, lastSegmentStart) + "</a>" + folderUriText.substring(lastSegmentStart);
                message = String.format(getString(ResourceIds.message_delete_file), StringUtils.escapeHtml(name)) + "<br/><br/>";
                message += getString(ResourceIds.message_file_location, parentUriText);
                message = message.replace("\n", "<br/>");
                // Tapping the location link shows a wait toast and opens the package through
                // AppUtils.canOpenPackage; the link text itself is never read.
                setLinkListener(new ClickableLinkMovement.LinkClickListener() {
                    @Override
                    public void onLinkClicked(String link, ClickableLinkMovement.LinkInfo spans, String content) {
                        ToastUtils.makeToastFromResource(getActivity(), ResourceIds.please_wait, Toast.LENGTH_SHORT).show();
                        AppUtils.canOpenPackage(getActivity(), packageForDeleting);

                    }

                    @Override
                    public void onLongClick(String link) {

                    }
                });

            } else {

                title = getString(ResourceIds.title_delete_files);
                message = getString(ResourceIds.message_delete_files, packages.size());
            }


            setTitle(title);
            setMessage(message);
            setPositiveButtonText(getString(ResourceIds.action_delete));
            setNegativeButtonText(getString(ResourceIds.action_cancel));

        } catch (Exception e) {
            e.printStackTrace();
            this.dismiss();
        }

    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int button) {
        super.onButtonClicked(dialog, button);
        // Only the positive button deletes; other buttons get just the base class handling.
        if (button == DialogInterface.BUTTON_POSITIVE) {
            deletePackages();
        }
    }


    /**
     * Each package is tried on its own, so one failure does not stop the rest; all outcomes end up
     * in one DeleteResult.
     */
    private void deletePackages() {

        DeleteResult.Builder deleteResultBuilder = new DeleteResult.Builder();

        for (QPackage qcm : packages) {

            try {
                // A false return from removeFile is turned into an IOException, so it takes the
                // same failure path as a thrown error and is recorded with an exception.
                if (AnalyticsProvider.getFileOps().removeFile(qcm))
                    // trace deletion of file
                    deleteResultBuilder.addDeleted(qcm);
                else
                    throw new IOException("unable to delete the file with uri=" + qcm.getUriString());
            } catch (Exception e) {
                e.printStackTrace();
                deleteResultBuilder.addFailure(qcm, e);
                // Logging to the tracker is skipped when the fragment has no context, but the
                // failure is still recorded.
                if (getContext() != null) {
                    AnalyticsTracker.getInstance(getContext())
                            .logDeleteFileError(qcm, e, getActivity(), "request");
                }
            }
        }

        DeleteResult deleteResult = deleteResultBuilder.build();

        // With setShowResult(false) nothing is displayed, but the callback still gets the result.
        if (showResult) {
            showDeleteResult(deleteResult);
        }

        if (callback != null) {
            callback.onComplete(deleteResult);
        }
    }

    /**
     * If nothing was deleted, shows a toast. Otherwise it opens a result dialog listing the
     * deleted packages as links, unless the activity is finishing.
     */
    private void showDeleteResult(final DeleteResult deleteResult) {
        if (!deleteResult.hasDeleted()) {
            String msg = getString(ResourceIds.error_delete_file);
            // For example, if three packages all fail, the plural message is shown with the total
            // count 3.
            if (deleteResult.getTotalCount() > 1)
                msg = getString(ResourceIds.error_delete_files, deleteResult.getTotalCount());

            ToastUtils.makeToast(activity, msg, Toast.LENGTH_SHORT).show();
        } else if (!activity.isFinishing()) {

            final List<QPackage> deleted = deleteResult.getDeletedPackages();
            String message;
            if (deleteResult.getDeletedCount() == 1) {
                QPackage packageDeleted = deleted.get(0);
                // The link content "0" is the package's index in the deleted list, which the link
                // handler below parses back.
                String fileLink = AppUtils.buildPackageLinkHtml(activity, packageDeleted, "0");
                message = String.format(getString(ResourceIds.message_file_deleted), packageDeleted.getSummary().getTitle(), fileLink);

            } else {
                message = getString(ResourceIds.message_files_deleted) + "\n";
                int i = 1;
                for (QPackage qcmFile : deleted) {

                    // Entry i gets the link content i-1. The second entry, for example, reads "2-"
                    // with content "1", so parseIndex leads back to deleted.get(1).
                    message += "\n" + i + "-" + AppUtils.buildPackageLinkHtml(activity, qcmFile, String.valueOf(i - 1));

                    i++;
                }
            }

            message = message.replaceAll("\n", "<br/>");

            // A final local copy, so the link listener keeps the activity even after the field is
            // set to null in onDestroyView.
            final FragmentActivity showFileActivity = activity;

            MessageDialog.showDialog(showFileActivity, DrawableIds.ic_info, getString(ResourceIds.title_delete_result), message)
                    .setLinkListener(new ClickableLinkMovement.LinkClickListener() {
                        @Override
                        public void onLinkClicked(String link, ClickableLinkMovement.LinkInfo spans, String content) {
                            // Parses the index written into the link content above and picks that
                            // entry from the deleted list.
                            int index = IconUtils.parseIndex(content);
                            QPackage qcm = deleted.get(index);
                            ToastUtils.makeToastFromResource(showFileActivity, ResourceIds.please_wait, Toast.LENGTH_SHORT).show();
                            AppUtils.canOpenPackage(showFileActivity, qcm);

                        }

                        @Override
                        public void onLongClick(String link) {

                        }
                    });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The field is cleared only 500 ms later on a main-thread Handler, so code that still runs
        // just after the view is torn down can read it during that window.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity = null;
            }
        }, 500);
    }

    FragmentActivity activity;
    List<QPackage> packages;
    /**
     * True by default; setShowResult changes it and returns this, so it can be chained after a
     * factory call.
     */
    boolean showResult = true;

    public PackageDeleteDialog setShowResult(boolean showResult) {
        this.showResult = showResult;
        return this;
    }
}
