package app.task;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import ve.b0_2;
import ve.e_2;
import ve.f_2;
import ve.x_2;
import ve.z_2;
import async.AsyncTask;

/**
 * Subclasses build the request and map the response; this base runs the call and routes each
 * outcome to success, error or failure.
 */
public abstract class NetworkTask extends AsyncTask {

    protected abstract void configureRequest(z_2.a_2 requestBuilder, PromiseArgs args);

    protected abstract Object extractResult(b0_2 response);

    protected abstract Throwable extractError(b0_2 response);

    protected void configure(x_2.a_2 clientBuilder, PromiseArgs args)
    {

    }

    /**
     * Null until onExecute has started the call, and isRunning reports false while it is null.
     */
    e_2 request;

    @Override
    public boolean isRunning()
    {
        return request != null && request.n();
    }

    @Override
    protected void onCancel()
    {
        request.cancel();
    }

    @Override
    protected void onExecute(PromiseArgs args) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        x_2.a_2 clientBuilder = new x_2.a_2();

        // The subclass hook runs on the builder before the client is created from it, so its
        // settings apply to this call.
        configure(clientBuilder, args);

        x_2 client = clientBuilder.a();

        z_2.a_2 requestBuilder = new z_2.a_2();
        configureRequest(requestBuilder, args);
        requestBuilder.o(this);

        request = client.u(requestBuilder.a());

        // Transport exceptions go to notifyFailed; a response reaches extractResult and
        // notifySuccess, or extractError and notifyError.
        request.O0(new f_2() {
            @Override
            public void a(e_2 call, IOException e) {
                notifyFailed(e);
            }

            @Override
            public void b(e_2 call, b0_2 response) {

                if(response.J())
                {
                    Object object = extractResult(response);


                    notifySuccess(object);
                }
                else
                {
                    Throwable throwable = extractError(response);


                    notifyError(throwable);
                }
            }
        });
    }
}
