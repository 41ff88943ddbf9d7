/*
 * Throttled check that decides whether to offer a rewarded ad on an activity. performAction()
 * rejects activities where ads are blocked or that are not main screens. It then either schedules
 * a RewardedAdRunnable when an ad is loaded with enough value, or starts loading one when online
 * so a later call can show it.
 */
package com.solrozo.qcm.monetizations.app.engines;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.solrozo.qcm.activities.SplashActivity;
import com.solrozo.qcm.activities.UriRoutingActivity;
import com.solrozo.qcm.activities.WelcomeActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.uis.activities.PurchaseActivity;
import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.monetizations.core.MonetizationManager;
import com.solrozo.qcm.monetizations.core.ThrottledAction;

import store.FlagStore;

import app.events.EventArgs;

import network.NetworkUtils;

class RewardedAdCondition extends ThrottledAction {

    final AdManager adManager;

    RewardedAdCondition(long wait, FlagStore flag, AdManager manager) {
        super(wait, flag);
        this.adManager = manager;
    }

    @Override
    public boolean performAction(final FragmentActivity activity, String placement, MonetizationManager.PurchaseRequest request, EventArgs data) {

        //Do not display adds while we are no the app main ui
        if (!Monetizer.canShowAdsOn(activity) || activity instanceof SplashActivity
                || activity instanceof WelcomeActivity
                || activity instanceof ExerciseActivity
                || activity instanceof PurchaseActivity
                || activity instanceof UriRoutingActivity
                || activity == null

        ) {
            return false;
        }
        Log.d("app_mtz", "rewarded_add_screen_condition: loaded=" + adManager.hasRewardedAd("YOUR_REWARDED_AD_UNIT_ID") + ", connected=" + NetworkUtils.isConnected(activity));
        boolean loaded = adManager.hasRewardedAd("YOUR_REWARDED_AD_UNIT_ID");
        // A loaded ad is used even offline; without one, loading is only attempted when connected.
        // For example, a loaded ad whose info value is 1 does not qualify, so the call preloads
        // again and returns false.
        if (loaded || NetworkUtils.isConnected(activity)) {
            if (loaded && adManager.getRewardedInfo("YOUR_REWARDED_AD_UNIT_ID").value > 1) {
                Log.d("app_mtz", "display_rewarded_ad");
                // The offer is posted 100 ms later on the main thread, and true is returned at
                // once so the caller treats the action as performed.
                QcmMaker.postDelayedOnMain(new RewardedAdRunnable(this, activity, placement, request), 100);
                Monetizer.markAdShown();
                return true;
            } else {
                Log.d("app_mtz", "preload_rewarded_ad");
                adManager.loadRewarded("YOUR_REWARDED_AD_UNIT_ID");
            }
        }
        return false;
    }

}
