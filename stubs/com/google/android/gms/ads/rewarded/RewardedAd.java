// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardedAd (not served by
// any registry here). No ad server is reachable, so load always ends in onAdFailedToLoad with a
// no-fill error and no RewardedAd instance ever exists.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd {
    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        AdLoadCallback.deliverNoFill(loadCallback);
    }

    public abstract String getAdUnitId();

    public abstract RewardItem getRewardItem();

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
