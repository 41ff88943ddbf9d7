/*
 * Holds a non-cancelable progress dialog showing the intent's "message" extra, and closes itself
 * when the static pendingTask finishes. pendingTask must be set before this activity starts; if it
 * is null in onCreate, nothing here closes the activity. A missing message makes it finish at
 * once.
 */
package com.solrozo.qcm.activities;

import android.os.Bundle;

import java.lang.ref.WeakReference;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.ProgressDialogFragment;
import app.promise.Task2;

public class LoadingActivity extends AppCompatActivity {
    static LoadingActivity instance;
    /**
     * Cleared only when the activity is really finishing, so a recreated instance subscribes to
     * the same task again.
     */
    static Task2 pendingTask;
    ProgressDialogFragment progressDialog;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        instance = this;
        String message = getIntent().getStringExtra("message");
        if (message == null) {
            finish();
            return;
        }
        this.progressDialog = ProgressDialogFragment.createAndShow(this, message);
        this.progressDialog.setDismissOnDetach(true);
        this.progressDialog.setLockOnShow(true);
        this.progressDialog.setCancelable(false);
        Task2 task = pendingTask;
        if (task != null) {
            task.whenDone(createDoneHost(this));
        }
    }

    /**
     * The weak reference keeps the task from holding on to a destroyed activity. A collected or
     * destroyed activity is simply skipped.
     */
    private static Task2.TaskHost createDoneHost(LoadingActivity activity) {
        final WeakReference<LoadingActivity> ref = new WeakReference<>(activity);
        return new Task2.TaskHost() {
            public void handleResult(Task2.TaskResult taskResult) {
                LoadingActivity loadingActivity = ref.get();
                if (loadingActivity == null || loadingActivity.isDestroyed()) {
                    return;
                }
                loadingActivity.progressDialog.dismiss();
                loadingActivity.finish();
            }

            @Override
            public void onPromise(Object result) {
                handleResult((Task2.TaskResult) result);
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        // A destroy caused by a configuration change keeps the task for the next instance.
        if (isFinishing()) {
            pendingTask = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
