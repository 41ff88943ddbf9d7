/*
 * Listener for scheduled project-viewer launches from a previewer host, whose activity and host
 * fields hold the same object.
 */
package com.solrozo.qcm.engines;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.activities.ProjectViewerActivity;

import utils.ActivityScheduler;

class ViewerRedirectCallback implements ActivityScheduler.OnRunListener {

    final ProjectOpenHandler handler;
    final Activity activity;
    final FragmentActivity host;

    ViewerRedirectCallback(ProjectOpenHandler handler, FragmentActivity host) {
        this.handler = handler;
        this.activity = this.host = host;
    }

    private void openViewer() {
        ActivityScheduler.schedule(handler.process.maker, ProjectViewerActivity.class, this, ActivityScheduler.DEFAULT_MODE);
    }

    @Override
    public void onRun(Activity activity, int code) {
        if (activity.isFinishing()) {
            if (!this.activity.isFinishing())
                this.activity.finish();
            return;
        }
        Log.d("qcmmaker_app", "plan ProjectActivity pausing");
        QcmMaker.postDelayedOnMain(() -> openViewer(), 1000);
    }
}
