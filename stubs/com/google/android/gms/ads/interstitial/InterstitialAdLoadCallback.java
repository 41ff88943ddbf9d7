// Stand-in for Google Mobile Ads'
// com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback (not served by any registry
// here): told whether an interstitial ad loaded.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
