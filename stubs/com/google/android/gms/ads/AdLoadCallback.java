// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdLoadCallback (not served by any
// registry here): told whether an ad loaded. deliverNoFill gives the only outcome this machine has:
// no fill, on the main thread.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    /** Used by the stand-in ad formats: no ad server answers here, so a load ends with no fill. */
    public static void deliverNoFill(AdLoadCallback<?> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(LoadAdError.noFill()));
    }
}
