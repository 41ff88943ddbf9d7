/*
 * Drives the markdown page under Robolectric. open starts it the way a real caller would:
 * startWithTitle fires an intent from a plain host activity, and the page is built from that
 * captured intent. shownHtml drains the main looper before reading the HTML last loaded into the
 * page's web view. The tests check that the text survives a recreation and that a second intent
 * delivered to the live page replaces its text.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.resources.ResIdsBlockF;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** MarkdownActivity shows a text/markdown page. */
@RunWith(RobolectricTestRunner.class)
public class MarkdownActivityTest {

    @After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    /** Starts the page on the raw uri as the app's help links do, through a caller activity. */
    static ActivityController<MarkdownActivity> open(String title, String uri) {
        // The caller must be fully set up because startWithTitle launches from it; its shadow
        // records the started intent instead of starting anything.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MarkdownActivity.startWithTitle(caller, title, uri);
        // getNextStartedActivity pops the recorded intent, so the page gets exactly the extras
        // startWithTitle put in.
        return Robolectric.buildActivity(MarkdownActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
    }

    /** The HTML the page's markdown view was last given. */
    static String shownHtml(MarkdownActivity activity) {
        // Loading the markdown may be posted to the main looper; idling first runs those tasks so
        // the last load matches the current content.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((android.webkit.WebView) activity.findViewById(ResIdsBlockF.markdown_view)).getLastLoadDataWithBaseURL();
        // Null means the web view was never given any data.
        assertNotNull("no text shown", data);
        return data.data;
    }

    @Test
    public void aRecreatedPageShowsItsTextAgain() {
        ActivityController<MarkdownActivity> controller = open("QXT", "raw://string/qxt_documentation");
        assertTrue(shownHtml(controller.get()).contains("Questions and answers as text (QXT)"));

        // a rotation
        MarkdownActivity recreated = controller.recreate().get();

        // recreate destroys the page and creates it again with saved state, so the page must
        // render its text again in the new instance.
        assertTrue(shownHtml(recreated).contains("Questions and answers as text (QXT)"));
    }

    @Test
    public void aNewIntentShowsItsOwnText() {
        ActivityController<MarkdownActivity> controller = open("QXT", "raw://string/qxt_documentation");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MarkdownActivity.startWithTitle(caller, "Reader", "raw://string/default_document");

        // newIntent delivers the second intent to the existing page instead of building a new one,
        // so the page must reload from that intent rather than keep the first text.
        controller.newIntent(shadowOf(caller).getNextStartedActivity());

        String html = shownHtml(controller.get());
        // The HTML is the failure message, so a failing run shows what was actually displayed.
        assertTrue(html, html.contains("This reader shows help pages and documents."));
    }
}
