/*
 * Runnable posted by RewardedAdCondition that shows the rewarded-ad offer dialog for one activity
 * and placement. Dismissing the dialog marks an ad as shown and records the placement as used on
 * the condition's throttle. The answer callback either launches the purchase request for the
 * rewarded ad under the premium access key or shows a declined toast.
 */
package com.solrozo.qcm.monetizations.app.engines;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.resources.ResourceIds;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.monetizations.core.MonetizationManager;
import com.solrozo.qcm.monetizations.core.PremiumPointManager;

class RewardedAdRunnable implements Runnable {

    final RewardedAdCondition condition;
    final FragmentActivity activity;
    final String placement;
    final MonetizationManager.PurchaseRequest request;

    RewardedAdRunnable(RewardedAdCondition condition, FragmentActivity activity, String placement, MonetizationManager.PurchaseRequest request) {
        this.condition = condition;
        this.activity = activity;
        this.placement = placement;
        this.request = request;
    }

    private static void onRewardLoaded(AdManager.RewardInfo given) {
        Monetizer.markAdShown();
    }

    private static void loadOrWarn(MonetizationManager.PurchaseRequest request, FragmentActivity activity, Integer which) {
        // Only the positive button launches the request, and any other value shows the declined
        // message. A successful launch marks an ad as shown again.
        if (which == DialogInterface.BUTTON_POSITIVE)
            request.launch(activity, 0, "YOUR_REWARDED_AD_UNIT_ID", PremiumPointManager.PREMIUM_ACCESS_KEY)
                    .onSuccess((info) -> onRewardLoaded((AdManager.RewardInfo) info));
        else
            ToastUtils.makeToastFromResource(activity, ResourceIds.message_rewarded_ad_declined, Toast.LENGTH_SHORT).show();
    }

    private void onDialogChoice(String placement, DialogInterface which) {
        Monetizer.markAdShown();
        condition.markUsed(placement);
    }

    @Override
    public void run() {
        Monetizer.showRewardedAdOffer(condition.adManager, activity, (DialogInterface which) -> onDialogChoice(placement, which), (given) -> loadOrWarn(request, activity, (Integer) given));
    }
}
