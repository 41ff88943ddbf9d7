/*
 * Success listener that OpenEditorCopyTask adds to the editor task. When the task delivers its
 * Intent, it posts a FinishActivityRunnable to the main thread that finishes activity after 1000
 * ms.
 */
package app.dialogs;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import async.AsyncTask;

import com.solrozo.qcm.engines.QcmMaker;

class ShowIntentPromiseHandler implements AsyncTask.PromiseCallback {
    final OpenEditorCopyTask task;
    final FragmentActivity activity;

    ShowIntentPromiseHandler(OpenEditorCopyTask task, FragmentActivity activity) {
        this.task = task;
        this.activity = activity;
    }

    public void onIntentReady(Intent intent) {
        QcmMaker.postDelayedOnMain(new FinishActivityRunnable(this), 1000L);
    }

    @Override
    public void onPromise(Object result) {
        // The result must be an Intent, or the cast throws.
        this.onIntentReady((Intent) result);
    }
}
