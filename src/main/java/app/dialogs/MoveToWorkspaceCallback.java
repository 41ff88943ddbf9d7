/*
 * Receives the result code of a move-to-workspace request. On RESULT_OK it logs the success event,
 * toasts the package's display path and passes the package to the wrapped callback; any other code
 * only logs the failure event.
 */
package app.dialogs;

import android.app.Activity;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.analytics.AppUtils;
import app.promise.CompletionCallback;
import app.resources.ResourceIds;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QPackage;

class MoveToWorkspaceCallback implements CompletionCallback {
    final FragmentActivity fragmentActivity;
    final QPackage file;
    final CompletionCallback callback;

    MoveToWorkspaceCallback(FragmentActivity fragmentActivity, QPackage file, CompletionCallback callback) {
        this.fragmentActivity = fragmentActivity;
        this.file = file;
        this.callback = callback;
    }

    public void onResult(Integer result) {
        // RESULT_OK is -1, so RESULT_CANCELED (0), for example, falls to the else branch. The
        // Integer is unboxed, so a null result throws.
        if (result == Activity.RESULT_OK) {
            QcmMaker.getAnalytics().logSafEventName("move_to_workspace_e_1");
            String path = AppUtils.getPackageDisplayPath(this.fragmentActivity, this.file);
            String message = this.fragmentActivity.getString(ResourceIds.moved_to_workspace_message, path);
            ToastUtils.makeToast(this.fragmentActivity, message, Toast.LENGTH_LONG).show();
            // The wrapped callback may be null; the toast shows either way.
            if (this.callback != null) {
                this.callback.onComplete(this.file);
            }
        } else {
            QcmMaker.getAnalytics().logSafEventName("move_to_workspace_e_2");
        }
    }

    @Override
    public void onComplete(Object result) {
        this.onResult((Integer) result);
    }
}
