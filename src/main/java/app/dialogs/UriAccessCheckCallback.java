/*
 * Receives the document chosen in the system picker and decides whether it is the file
 * FilePickerDialogListener asked for. It compares keys built from the original uri and the picked
 * one, and runs GrantedAccessRunnable directly on a match. Otherwise it shows a warning dialog
 * whose buttons, through FilePickerChoiceListener, either forward to the stored fallback listener
 * or grant access anyway. Cancelling that dialog is logged.
 */
package app.dialogs;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.fragment.app.FragmentActivity;

import app.cache.ButtonSpec;
import app.cache.DocumentUriUtils;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.promise.CompletionCallback;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QcmFile;

import java.util.Objects;

/**
 * Verifies that the file chosen in the system picker is the same file as the original
 * (same document id, or for document uris same name and size) and grants access when it is;
 * otherwise shows a warning dialog.
 */
class UriAccessCheckCallback implements CompletionCallback {
    final FilePickerDialogListener dialogListener;
    final CommonDialog dialog;
    final String fileName;
    /**
     * The button that opened the picker; FilePickerChoiceListener reports it together with dialog
     * when forwarding to the fallback.
     */
    final int which;

    UriAccessCheckCallback(FilePickerDialogListener listener, CommonDialog dialog, String fileName, int which) {
        this.dialogListener = listener;
        this.dialog = dialog;
        this.fileName = fileName;
        this.which = which;
    }

    // Uris that are not documents have no document id; the uri string serves as their key.
    private static String documentKey(Uri uri) {
        try {
            return DocumentsContract.getDocumentId(uri);
        } catch (IllegalArgumentException e) {
            return uri.toString();
        }
    }

    private static void logWrongFilePick(QcmFile file, FragmentActivity fragmentActivity, DialogInterface dialogInterface) {
        QcmMaker.getAnalytics().logPackageAction(file, "edit_wrong_file_picked_4", fragmentActivity.getClass().getSimpleName());
    }

    public void onResult(ButtonSpec result) {
        Cursor cursor;
        String sourceName;
        String targetName;
        // Closes the file access dialog if it is still on screen before comparing.
        if (this.dialog != null && this.dialog.isShown()) {
            this.dialog.dismiss();
        }
        sourceName = documentKey(this.dialogListener.uri);
        targetName = documentKey((Uri) result.first);
        // For document uris the keys become the display name followed by the size, so quiz.qcm and
        // 2048 give quiz.qcm2048. A key is replaced only when its query returns a row; otherwise
        // the document id stays.
        if (DocumentUriUtils.isDocumentUri(this.dialogListener.uri)) {
            ContentResolver contentResolver = this.dialogListener.activity.getContentResolver();
            cursor = contentResolver.query(this.dialogListener.uri, new String[]{"_display_name", "_size"}, null, null, null);
            if (cursor.moveToFirst()) {
                sourceName = cursor.getString(0) + cursor.getString(1);
            }
            cursor.close();
            // The picked uri is queried whenever the original is a document uri, without checking
            // the picked uri's own type.
            cursor = contentResolver.query((Uri) result.first, new String[]{"_display_name", "_size"}, null, null, null);
            if (cursor.moveToFirst()) {
                targetName = cursor.getString(0) + cursor.getString(1);
            }
            cursor.close();
        }
        boolean isSameFile = Objects.equals(sourceName, targetName);
        // Built before the check, so the match path and the warning dialog's non-positive button
        // run the same granted action.
        Runnable onGranted = new GrantedAccessRunnable(this, result);
        if (isSameFile) {
            QcmMaker.getAnalytics().logPackageAction(this.dialogListener.file, "edit_grant_target_file_access", this.dialogListener.activity.getClass().getSimpleName());
            onGranted.run();
            return;
        }
        // The warning joins the wrong-file message, the expected name from fileName, a blank line
        // and a hint.
        String warning = this.dialogListener.activity.getString(ResourceIds.wrong_file_message) + " " + this.dialogListener.activity.getString(ResourceIds.expected_file_message, this.fileName);
        warning = warning + "\n\n";
        warning = warning + this.dialogListener.activity.getString(ResourceIds.wrong_file_hint);
        // The two buttons, retry and proceed, go to FilePickerChoiceListener, which logs the
        // choice as edit_wrong_file_picked_ plus the absolute value of which.
        CommonDialog messageDialog = Dialogs.createMessageDialog(this.dialogListener.activity, ResIdsBlockE.ic_wrong_file, this.dialogListener.activity.getString(ResourceIds.wrong_file_title), warning, new String[]{this.dialogListener.activity.getString(ResourceIds.wrong_file_retry), this.dialogListener.activity.getString(ResourceIds.wrong_file_proceed)}, new FilePickerChoiceListener(this, onGranted));
        QcmFile file = this.dialogListener.file;
        FragmentActivity fragmentActivity = this.dialogListener.activity;
        // Cancelling the dialog logs the separate edit_wrong_file_picked_4 event.
        messageDialog.addCancelListener(dialogInterface -> UriAccessCheckCallback.logWrongFilePick(file, fragmentActivity, dialogInterface));
    }

    @Override
    public void onComplete(Object result) {
        this.onResult((ButtonSpec) result);
    }
}
