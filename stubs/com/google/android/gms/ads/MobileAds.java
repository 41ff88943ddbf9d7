// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (not served by any registry
// here): initialization completes at once (on the main thread) with no adapter; afterwards the
// status can be read. Ad loads still fail with no fill, as no ad server is reachable.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";
    private static volatile InitializationStatus status;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        InitializationStatus done = Collections::emptyMap;
        status = done;
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(done));
    }

    public static InitializationStatus getInitializationStatus() {
        if (status == null)
            throw new IllegalStateException("MobileAds.initialize() must be called prior to getting initialization status.");
        return status;
    }
}
