/*
 * A remote call that runs with the connected TelemetryServiceClient. It sends the stored request
 * through the client's TelemetryService and then sets the task result to null. No reply from the
 * service is read, so the task completes as soon as sendRequest returns.
 */
package telemetry.api;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

import v6.BaseGmsClient;
import v6.t_2;

public final class TelemetryServiceCall implements RemoteCall {

    public final t_2 request;

    public TelemetryServiceCall(t_2 request) {
        this.request = request;
    }
    @Override
    public final void accept(Object client, Object taskSource) {
        t_2 request = this.request;
        BaseGmsClient serviceClient = (TelemetryServiceClient) client;
        TaskCompletionSource task = (TaskCompletionSource) taskSource;
        int snapshot = TelemetryApiClient.apiVersion;
        ((TelemetryService) serviceClient.getService()).sendRequest(request);
        task.setResult(null);
    }

}
