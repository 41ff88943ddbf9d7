/*
 * Runs when the relaunched activity resumes after the storage request. If storage is ready, it
 * cancels the result callback's relaunch. Then, with a previous version below 141, it turns
 * prompts off and reopens the update info dialog 800 ms later; otherwise, for a FragmentActivity,
 * it stores the pressed button and turns prompts off for 800 ms. If storage is not ready, it
 * registers itself again and relaunches through the splash screen.
 */
package app.bootstrap;

import android.app.Activity;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.activities.SplashActivity;

import app.cache.PermissionUtils;

import support.RelaunchHelper;

class OnboardingFlowCallback implements RelaunchHelper.Callback {
    final RelaunchHelper.Callback resultCallback;
    final OnboardingClickListener listener;
    final int which;

    OnboardingFlowCallback(OnboardingClickListener onboardingClickListener, RelaunchHelper.Callback callback, int which) {
        this.listener = onboardingClickListener;
        this.resultCallback = callback;
        this.which = which;
    }

    @Override
    public void onRun(Activity activity, int mode) {
        // Handler() binds to the calling thread's looper, and the 800 ms and 1000 ms posts run on
        // that thread.
        Handler handler = new Handler();
        if (PermissionUtils.checkStorageReady(activity)) {
            RelaunchHelper.cancelRelaunch(this.resultCallback);
            if (UpdateManager.getInstance().getPreviousVersion() < 141) {
                this.listener.manager.setEnabled(false);
                handler.postDelayed(new ReopenUpdateInfoRunnable(this, activity), 800);
                return;
            } else if (activity instanceof FragmentActivity) {
                // The key's state is stored only here and in OnboardingResultCallback, never for a
                // previous version below 141.
                this.listener.owner.recordFeedbackState(this.listener.key, this.which);
                this.listener.manager.setEnabled(false);
                handler.postDelayed(new ResetEnabledRunnable(this), 800);
                return;
            } else {
                // A non-fragment activity with ready storage changes nothing, and prompts keep
                // their current enabled state.
                return;
            }
        }
        // Storage not ready yet: restart through the splash screen and come back here.
        RelaunchHelper.scheduleRelaunch(activity.getApplication(), activity.getClass(), new ClearCallbackRunnable(this, this), RelaunchHelper.MODE_LAUNCH);
        // A second later the original activity is relaunched with this same callback, so onRun
        // checks storage again.
        handler.postDelayed(new RelaunchRunnable(this, activity, this), 1000);
        RelaunchHelper.relaunch(activity.getApplication(), SplashActivity.class, this.resultCallback, RelaunchHelper.MODE_RESUME);
        // Prompts are turned off after both relaunches are requested. They come back on only
        // through the runnables of a later pass.
        this.listener.manager.setEnabled(false);
    }
}
