/*
 * Wraps one app open ad load in a Runnable, so that the load can be handed to a handler or
 * executor and run later with the arguments captured at construction. The load result goes to the
 * stored callback through AppOpenAd.load, and the task keeps no result of its own.
 */
package ads.appopen;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;

public final class AppOpenLoadTask implements Runnable {

    public final Context context;

    public final String adUnitId;

    public final AdRequest adRequest;

    /**
     * Passed unchanged to AppOpenAd.load as its orientation argument.
     */
    public final int orientation;

    public final AppOpenAd.AppOpenAdLoadCallback callback;

    public AppOpenLoadTask(Context context, String adUnitId, AdRequest adRequest, int orientation, AppOpenAd.AppOpenAdLoadCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.orientation = orientation;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // An IllegalStateException from the load is caught and passed with the tag
            // "AppOpenAd.load" to the log, so run() does not throw it.
            AppOpenAd.load(context, adUnitId, adRequest, orientation, callback);
        } catch (IllegalStateException illegalStateException) {
            Log.e("AppOpenAd.load", "App open ad load failed", illegalStateException);
        }
    }
}
