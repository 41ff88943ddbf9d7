// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardItem (not served by
// any registry here): the type and amount of a reward.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
