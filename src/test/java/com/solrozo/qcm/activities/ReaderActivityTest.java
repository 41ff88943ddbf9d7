/*
 * Robolectric tests open ReaderActivity with data_type and data extras, then read the HTML its
 * MarkdownView loaded from the WebView shadow's last loadDataWithBaseURL call. For the URL case, a
 * MockWebServer serves the markdown.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mukesh.MarkdownView;
import com.quasatro.quizzer.core.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** ReaderActivity shows markdown given as text, as a raw resource, or at a URL. */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    /**
     * Runs after each test, whether the test passed or failed.
     */
    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    private static String shownHtml(ReaderActivity activity) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((MarkdownView) activity.findViewById(R.id.markdown_view)).getLastLoadDataWithBaseURL();
        // An empty string before any page is loaded, so callers can poll with contains.
        return page == null ? "" : page.data;
    }

    private static ReaderActivity open(String dataType, String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra("data_type", dataType).putExtra("data", data);
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
    }

    @Test
    public void showsMarkdownTextAndRawResource() {
        assertTrue(shownHtml(open("text", "# Chapter *one*")).contains("<h1>Chapter <em>one</em></h1>"));
        assertTrue(shownHtml(open("uri", "raw:///" + R.raw.default_document)).contains("<h1>Welcome</h1>"));
    }

    @Test
    public void showsMarkdownFromAServer() throws Exception {
        // try-with-resources shuts the server down even when the assert fails.
        try (MockWebServer server = new MockWebServer()) {
            // The response is queued before start, and the server answers the single request with
            // it.
            server.enqueue(new MockResponse().setBody("## Play modes\n\nOne question at a time."));
            server.start();
            ReaderActivity activity = open("uri", server.url("/docs/play-modes.md").toString());
            // Polls for up to 10 s of real time, idling the main looper after each 20 ms sleep so
            // the downloaded page reaches the view.
            long end = System.currentTimeMillis() + 10_000;
            while (!shownHtml(activity).contains("<h2>Play modes</h2>") && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(shownHtml(activity).contains("<h2>Play modes</h2>"));
        }
    }
}
