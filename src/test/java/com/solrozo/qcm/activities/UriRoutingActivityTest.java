package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * UriRoutingActivity hands its uri to the app's uri router, which opens the screen the uri names,
 * and finishes. The route is the router's "qcmmakerstd://activities/<Activity>?intent_data=<uri>" form,
 * the one PlayerSettingPage opens its help page with.
 */
@RunWith(RobolectricTestRunner.class)
public class UriRoutingActivityTest {

    @Test
    public void routesTheUriToTheScreenItNamesAndFinishes() {
        String page = "https://docs.example/documentations/play-modes/body-en.md";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UriRoutingActivity.class)
                .setData(Uri.parse("qcmmakerstd://activities/MarkdownActivity?intent_data=" + page));
        UriRoutingActivity activity = Robolectric.buildActivity(UriRoutingActivity.class, intent).setup().get();

        Intent routed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (routed == null)
            routed = shadowOf(activity).getNextStartedActivity();
        assertEquals(MarkdownActivity.class.getName(), routed.getComponent().getClassName());
        assertEquals(page, routed.getDataString());
        assertTrue(activity.isFinishing());
    }
}
