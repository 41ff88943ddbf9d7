/*
 * A Play services GmsClient that binds to the client telemetry service. The base class binds using
 * the start action and descriptor returned here, then passes the binder to createServiceInterface.
 * The TelemetryService made there is what TelemetryServiceCall later calls. The config given at
 * construction supplies the extra arguments of each service request.
 */
package telemetry.api;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import u6.Feature;
import v6.ClientSettings;
import v6.GmsClient;
import v6.w_2;

public final class TelemetryServiceClient extends GmsClient {

    private final w_2 telemetryConfig;

    public TelemetryServiceClient(Context context, Looper looper, ClientSettings clientSettings, w_2 telemetryConfig, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener onConnectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, onConnectionFailedListener);
        this.telemetryConfig = telemetryConfig;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // The extra arguments come from the w_2 config given at construction and are sent with the
        // get-service request.
        return this.telemetryConfig.b();
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean I() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        // This is the minimum Google Play services APK version the base client requires before it
        // connects.
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        TelemetryService service;
        // A null binder gives a null service, and the base client receives that null as is.
        if (iBinder == null) {
            service = null;
        } else {
            // Use the local implementation when in-process, otherwise wrap the remote binder
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            service = localInterface instanceof TelemetryService ? (TelemetryService) localInterface : new TelemetryService(iBinder);
        }
        return service;
    }

    @Override
    public final Feature[] v() {
        return j7.d_2.b;
    }
}
