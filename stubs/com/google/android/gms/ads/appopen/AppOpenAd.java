// Stand-in for Google Mobile Ads' com.google.android.gms.ads.appopen.AppOpenAd (not served by any
// registry here). No ad server is reachable, so load always ends in onAdFailedToLoad with a
// no-fill error.
package com.google.android.gms.ads.appopen;

import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;

public abstract class AppOpenAd {
    public static void load(Context context, String adUnitId, AdRequest request, int orientation, AppOpenAdLoadCallback loadCallback) {
        AdLoadCallback.deliverNoFill(loadCallback);
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
