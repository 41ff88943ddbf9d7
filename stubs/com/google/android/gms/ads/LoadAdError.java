// Stand-in for Google Mobile Ads' com.google.android.gms.ads.LoadAdError (not served by any
// registry here): why an ad load failed. Here every load ends with noFill().
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", MobileAds.ERROR_DOMAIN);
    }
}
