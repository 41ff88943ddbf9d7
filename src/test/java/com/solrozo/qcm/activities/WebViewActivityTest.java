/*
 * Starts the web screen as a caller would, through its static starter, then builds the activity
 * from the intent the caller recorded and checks which url its WebView was asked to load.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.quasatro.quizzer.core.R;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web screen opens the page it is given in the platform's WebView. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void opensTheGivenPage() throws Exception {
        // MockWebServer gives a real local http url, and try-with-resources shuts it down even
        // when the assertion fails.
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            String url = server.url("/help/storage.html").toString();
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            WebViewActivity.startWithUrl(caller, url);

            // The comparison is with the load request the shadow recorded, not with any page
            // content.
            WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
            assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        }
    }
}
