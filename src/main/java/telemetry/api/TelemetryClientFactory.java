/*
 * Creates the TelemetryServiceClient when Play services builds a client for the telemetry Api. The
 * options object is cast to w_2, which TelemetryApiClient's constructor passes, and any other type
 * throws ClassCastException before the client is created.
 */
package telemetry.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import v6.ClientSettings;
import v6.w_2;

final class TelemetryClientFactory extends Api.AbstractClientBuilder {

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object
            telemetryConfig, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener
            onConnectionFailedListener) {
        w_2 config = (w_2) telemetryConfig;
        return new TelemetryServiceClient(context, looper, clientSettings, config, connectionCallbacks,
                onConnectionFailedListener);
    }

}
