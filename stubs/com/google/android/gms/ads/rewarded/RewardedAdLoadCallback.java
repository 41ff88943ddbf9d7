// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardedAdLoadCallback (not
// served by any registry here): told whether a rewarded ad loaded.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
