/*
 * Handles a button press on the compatibility dialog by exporting the package and reporting the
 * outcome. The positive button exports in confirmed mode and any other button in declined mode.
 * Success goes through ExportSuccessListener, which completes the stored callback with the stored
 * CheckState. Failure shows a long toast and prints the stack trace.
 */
package app.analytics;

import android.content.DialogInterface;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import async.AsyncTask;

import app.dialog.CommonDialog;

import app.promise.CompletionCallback;

import app.resources.ResourceIds;

import task.ExportTask;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QPackage;

class ExportClickListener implements CommonDialog.ButtonClickListener {
    final QPackage qPackage;
    final CompletionCallback callback;
    final QuizValidator.CheckState state;
    final FragmentActivity activity;

    ExportClickListener(QPackage qPackage, CompletionCallback callback, QuizValidator.CheckState state, FragmentActivity activity) {
        this.qPackage = qPackage;
        this.callback = callback;
        this.state = state;
        this.activity = activity;
    }

    @Override
    public void onClick(CommonDialog dialog, int which) {
        // Any value other than the positive button, including a negative or neutral press, maps to
        // declined.
        int mode = which == DialogInterface.BUTTON_POSITIVE ? ExportTask.MODE_CONFIRMED : ExportTask.MODE_DECLINED;
        QcmMaker.getExportManager().export(mode, qPackage).onSuccess(new ExportSuccessListener(this)).onError(new AsyncTask.PromiseCallback<Throwable>() {
            public void onFailure(Throwable reason) {
                ToastUtils.makeText(activity, ResourceIds.exportFailed, Toast.LENGTH_LONG).show();
                reason.printStackTrace();
            }

            // Promise entry point for the error path; it only delegates to onFailure.
            @Override
            public void onPromise(Throwable throwable) {
                onFailure(throwable);
            }
        });
    }
}
