/*
 * Answers whether the active network offers internet access, under several method names that all
 * return that same check, and gives the installation id seed kept by the analytics provider.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.core.AnalyticsProvider;

/**
 * Whether the device can reach the network now.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** A network with internet access is active. */
    public static boolean isConnected(Context context) {
        if (context == null)
            return false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null)
            return false;
        Network network = connectivity.getActiveNetwork();
        // Having no active network, or no capabilities for it, counts as not connected; only the
        // internet capability is tested, not whether the network was validated.
        NetworkCapabilities capabilities = network == null ? null : connectivity.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isEnabled(Context context) {
        return isConnected(context);
    }

    /** The id made for this installation. */
    public static String getInstallId() {
        // Null until the analytics provider has an app context, so callers must accept a null id.
        return AnalyticsProvider.getAppContext() == null ? null : AnalyticsProvider.getIdSeed();
    }
}
