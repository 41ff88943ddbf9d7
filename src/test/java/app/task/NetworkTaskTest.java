/*
 * Runs a NetworkTask subclass through BackgroundTask against a local MockWebServer and checks
 * where its outcome lands on the returned Task2 promise. FetchTask builds a GET to the path passed
 * as the first argument. It returns the body string on success and turns an error response into an
 * IOException carrying the code and message. Each test enqueues one canned response, starts the
 * task and idles the main looper until the then or catchError callback has stored something.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.BackgroundTask;
import app.promise.Task2;

@RunWith(RobolectricTestRunner.class)
public class NetworkTaskTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }
    private MockWebServer server;

    /** Fetches the path given as argument 0 from the test's server, as TrialManager's sync task does. */
    class FetchTask extends NetworkTask {
        @Override
        protected void configureRequest(Request.Builder requestBuilder, PromiseArgs args) {
            // server.url resolves the path against the server's own host and port, so the query
            // string in the argument arrives unchanged in the recorded request path.
            requestBuilder.url(server.url(args.getString(0))).get();
        }

        @Override
        protected Object extractResult(Response response) {
            try {
                // Reading the body can throw. The IOException is returned as the result value
                // instead of being thrown.
                return response.body().string();
            } catch (IOException e) {
                return e;
            }
        }

        @Override
        protected Throwable extractError(Response response) {
            // For the 503 response this builds a message that starts with "503", which the error
            // test checks.
            return new IOException(response.code() + " " + response.message());
        }
    }

    @Before
    public void startServer() throws IOException {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /**
     * Polls at most 1000 times with a 5 ms sleep, about five seconds in all, idling the main
     * looper each round so callbacks posted there can run. It returns quietly on timeout and
     * leaves the failure to the asserts.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void fetchesTheBodyFromTheServer() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"trialDurationDays\":30}"));
        AtomicReference<Object> result = new AtomicReference<>();

        Task2 promise = BackgroundTask.start(new FetchTask(), "/trialInfo?instanceId=42");
        promise.then(result::set);
        idleUntil(() -> result.get() != null);

        assertEquals("{\"trialDurationDays\":30}", result.get());
        // takeRequest returns the request the server recorded, so the test can check the method
        // and that the path and query arrived as given.
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/trialInfo?instanceId=42", request.getPath());
    }

    @Test
    public void anHttpErrorGoesToTheErrorPathWithItsCode() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503).setBody("down"));
        AtomicReference<Object> error = new AtomicReference<>();

        Task2 promise = BackgroundTask.start(new FetchTask(), "/trialInfo");
        promise.catchError(error::set);
        idleUntil(() -> error.get() != null);

        assertTrue(error.get() instanceof IOException);
        assertTrue(((IOException) error.get()).getMessage().startsWith("503"));
    }
}
