/*
 * Relaunch callback that ends the storage flow started by OnboardingClickListener. With storage
 * ready and a previous version of 141 or more, it first stores the pressed button as the key's
 * state, then re-enables prompts through a resume relaunch scheduled 500 ms later. On every other
 * path it re-enables prompts at once.
 */
package app.bootstrap;

import android.app.Activity;

import app.cache.PermissionUtils;

import support.RelaunchHelper;

class OnboardingResultCallback implements RelaunchHelper.Callback {
    final OnboardingClickListener listener;
    final int which;

    OnboardingResultCallback(OnboardingClickListener onboardingClickListener, int which) {
        this.listener = onboardingClickListener;
        this.which = which;
    }

    @Override
    public void onRun(Activity activity, int mode) {
        Runnable resumeRunnable = new ResumeFeedbackRunnable(this);
        if (PermissionUtils.checkStorageReady(activity)) {
            if (UpdateManager.getInstance().getPreviousVersion() >= 141) {
                this.listener.owner.recordFeedbackState(this.listener.key, this.which);
                // Re-enabling waits for the relaunch, so no prompt can appear during the 500 ms
                // switch.
                RelaunchHelper.scheduleRelaunchAfter(activity.getApplication(), activity.getClass(), resumeRunnable, RelaunchHelper.MODE_RESUME, 500L);
                return;
            }
            resumeRunnable.run();
            return;
        }
        resumeRunnable.run();
    }
}
