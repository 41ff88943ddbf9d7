/*
 * A Google Play services API client for client telemetry. The static block registers an Api named
 * "ClientTelemetry.API" whose client builder is TelemetryClientFactory. b() wraps a request in a
 * TelemetryServiceCall, which runs against the connected TelemetryServiceClient. Automatic
 * resolution of missing features is turned off for that call.
 */
package telemetry.api;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

import v6.t_2;
import v6.v_2;
import v6.w_2;

public final class TelemetryApiClient extends GoogleApi implements v_2 {
    /**
     * Assigned only in the static block, so it is always 0. TelemetryServiceCall.accept reads it.
     */
    public static final int apiVersion;
    private static final Api.ClientKey CLIENT_KEY;
    private static final Api.AbstractClientBuilder CLIENT_BUILDER;
    private static final Api API;

    public TelemetryApiClient(Context context, w_2 options) {
        super(context, API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task b(t_2 request) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(j7.d_2.a);

        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryServiceCall(request));
        return d(builder.build());
    }

    static {
        apiVersion = 0;
        CLIENT_KEY = new Api.ClientKey();
        CLIENT_BUILDER = new TelemetryClientFactory();
        API = new Api("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
    }
}
