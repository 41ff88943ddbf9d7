/*
 * Wraps one ConnectivityManager default-network callback around a listener. register replaces any
 * earlier callback, and unregister removes it, so at most one callback is held at a time.
 */
package widgets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Tells its listener when the device's default network comes (state 1) or goes (state 0), while it
 * is registered.
 */
public class NetworkWatcher {

    public interface Listener {
        void onNetworkStateChanged(int state);
    }

    final ConnectivityManager manager;
    ConnectivityManager.NetworkCallback callback;

    public NetworkWatcher(Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void register(final Listener listener) {
        // Removing the earlier callback first stops a repeated register from leaving two callbacks
        // active. Two active callbacks would report every change twice.
        unregister();
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                listener.onNetworkStateChanged(1);
            }

            @Override
            public void onLost(Network network) {
                listener.onNetworkStateChanged(0);
            }
        };
        // registerDefaultNetworkCallback needs API level 24 or higher and the ACCESS_NETWORK_STATE
        // permission.
        manager.registerDefaultNetworkCallback(callback);
    }

    public void unregister() {
        if (callback != null) {
            manager.unregisterNetworkCallback(callback);
            // Clearing the field makes a repeated unregister a no-op. unregisterNetworkCallback
            // rejects a callback it does not hold.
            callback = null;
        }
    }
}
