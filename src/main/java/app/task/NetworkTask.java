/*
 * Runs one asynchronous HTTP call with OkHttp for a subclass that fills in the request and,
 * optionally, the client. execute builds a fresh client and request, tags the request with this
 * task and enqueues it; a successful response goes through extractResult to notifySuccess, any
 * other status through extractError to notifyError, and a transport IOException to notifyFailed.
 * completed and request together drive isRunning.
 */
package app.task;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import async.AsyncTask;

public abstract class NetworkTask extends AsyncTask {

    protected abstract void configureRequest(Request.Builder requestBuilder, PromiseArgs args);

    protected abstract Object extractResult(Response response);

    protected abstract Throwable extractError(Response response);

    /**
     * Optional hook for client settings; the default leaves the builder unchanged.
     */
    protected void configure(OkHttpClient.Builder clientBuilder, PromiseArgs args)
    {

    }

    Call request;

    /**
     * Written on OkHttp's callback thread and read from others, hence volatile.
     */
    volatile boolean completed;

    @Override
    public boolean isRunning()
    {
        // False before execute, and false again once either callback has fired.
        return request != null && request.isExecuted() && !completed;
    }

    @Override
    protected void onCancelling()
    {
        // Cancelling an enqueued OkHttp call makes its onFailure fire with an IOException.
        request.cancel();
    }

    @Override
    protected void execute(PromiseArgs args) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        configure(clientBuilder, args);

        OkHttpClient client = clientBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        configureRequest(requestBuilder, args);
        requestBuilder.tag(this);

        completed = false;
        request = client.newCall(requestBuilder.build());

        request.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                completed = true;
                notifyFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                completed = true;

                // isSuccessful covers status codes 200 to 299.
                if(response.isSuccessful())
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
