package ads.appopen;

import android.content.Context;

import com.google.android.gms.internal.ads.e80;
import com.google.android.gms.internal.ads.pl;

import v5.f_2;

/**
 * Holds the arguments of one app-open ad load, so the load can be run as a task.
 */
public final class AppOpenLoadTask implements Runnable {

    public final Context context;

    public final String adUnitId;

    public final f_2 adRequest;

    public final int orientation;

    public final AppOpenAd.AppOpenAdLoadCallback callback;

    public AppOpenLoadTask(Context context, String adUnitId, f_2 adRequest, int orientation, AppOpenAd.AppOpenAdLoadCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.orientation = orientation;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context1 = this.context;
        String adUnitId1 = this.adUnitId;
        f_2 adBuilder = this.adRequest;
        int orientation = this.orientation;
        AppOpenAd.AppOpenAdLoadCallback loadCallback = this.callback;

        try {
            // An IllegalStateException from the load is caught and passed with the tag
            // "AppOpenAd.load" to e80.c(context), so run() does not throw it.
            new pl(context1, adUnitId1, adBuilder.a(), orientation, loadCallback).a();
        } catch (IllegalStateException illegalStateException) {
            e80.c(context1).a(illegalStateException, "AppOpenAd.load");
        }
    }
}
