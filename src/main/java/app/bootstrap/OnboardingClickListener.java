/*
 * Button handler of the storage confirm dialog built by FeedbackManager. A tap registers a
 * resume-mode relaunch of the current activity driven by OnboardingFlowCallback, then requests
 * storage access with request code 123. owner stores the pressed button as the key's state, and
 * manager toggles the enabled flag; the dialog passes the same singleton for both.
 */
package app.bootstrap;

import androidx.fragment.app.FragmentActivity;

import app.dialog.CommonDialog;

import app.cache.PermissionUtils;

import com.solrozo.qcm.engines.QcmMaker;

import support.RelaunchHelper;

class OnboardingClickListener implements CommonDialog.ButtonClickListener {
    final FragmentActivity activity;
    final String key;
    final FeedbackManager manager;
    final FeedbackManager owner;

    OnboardingClickListener(FeedbackManager owner, FeedbackManager manager, String key, FragmentActivity fragmentActivity) {
        this.owner = owner;
        this.manager = manager;
        this.key = key;
        this.activity = fragmentActivity;
    }

    /**
     * The result is ignored, so SAF-only enforcement is turned off whether or not access was
     * granted.
     */
    private static void disableSafOnlyEnforced(Boolean pickResult) {
        QcmMaker.getWorkspaceStorage().setSafOnlyEnforced(false);
    }

    @Override
    public void onClick(CommonDialog commonDialog, int which) {
        // which, the pressed button, goes to both callbacks and is the value later stored as the
        // key's state.
        OnboardingResultCallback onboardingResultCallback = new OnboardingResultCallback(this, which);
        // The relaunch is registered before the permission request starts, so the flow callback is
        // in place when the user returns.
        RelaunchHelper.relaunch(this.activity.getApplication(), this.activity.getClass(), new OnboardingFlowCallback(this, onboardingResultCallback, which), RelaunchHelper.MODE_RESUME);
        PermissionUtils.requestStorageAccess(this.activity, 123, result -> disableSafOnlyEnforced((Boolean) result));
    }
}
