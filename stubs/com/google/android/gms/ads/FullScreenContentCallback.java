// Stand-in for Google Mobile Ads' com.google.android.gms.ads.FullScreenContentCallback (not served
// by any registry here): the events of an ad shown full screen. No ad loads here, so none fire.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
