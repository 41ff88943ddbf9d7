/*
 * Completes access to a picked document. It toasts the granted message and points the editor
 * session at the uri stored in the result's first slot, opening it as ProjectViewerActivity. When
 * finishOnSuccess is set, it also hands NavigationHelper a runnable that finishes the activity.
 * UriAccessCheckCallback builds it and runs it either at once for a matching file or from the
 * warning dialog.
 */
package app.dialogs;

import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.cache.ButtonSpec;
import app.resources.ResourceIds;
import app.ui.NavigationHelper;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;

/**
 * Runs once access to the picked document is granted: notifies the user,
 * opens the document in the editor and optionally finishes the activity.
 */
class GrantedAccessRunnable implements Runnable {
    final UriAccessCheckCallback callback;
    final ButtonSpec result;

    GrantedAccessRunnable(UriAccessCheckCallback callback, ButtonSpec result) {
        this.callback = callback;
        this.result = result;
    }

    private static void finishActivity(FragmentActivity fragmentActivity) {
        fragmentActivity.finish();
    }

    @Override
    public void run() {
        String message = this.callback.dialogListener.activity.getString(ResourceIds.access_granted_message);
        ToastUtils.makeToast(this.callback.dialogListener.activity, message, Toast.LENGTH_SHORT).show();
        // The cast requires result.first to be a Uri, the same slot UriAccessCheckCallback reads
        // as the picked uri.
        this.callback.dialogListener.editor.getEditor().openAs(ProjectViewerActivity.class).setDocumentUri((Uri) this.result.first);
        this.callback.dialogListener.editor.getTask();
        if (this.callback.dialogListener.finishOnSuccess) {
            QcmMaker maker = QcmMaker.getInstance();
            Class clazz = ProjectViewerActivity.class;
            FragmentActivity fragmentActivity = this.callback.dialogListener.activity;
            // Uses a 500 ms delay, shorter than the 800 ms on the negative path in
            // FilePickerDialogListener.
            NavigationHelper.launchDelayedWithRunnable(maker, clazz, () -> GrantedAccessRunnable.finishActivity(fragmentActivity), NavigationHelper.defaultOptions, 500L);
        }
    }
}
