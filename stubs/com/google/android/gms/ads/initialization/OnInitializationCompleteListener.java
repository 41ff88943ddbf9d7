// Stand-in for Google Mobile Ads'
// com.google.android.gms.ads.initialization.OnInitializationCompleteListener (not served by any
// registry here): told when MobileAds.initialize has completed.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
