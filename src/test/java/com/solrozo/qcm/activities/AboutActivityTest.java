/*
 * Builds AboutActivity and finds, in the Spanned text of R.id.title, the URLSpan whose URL has the
 * documentation prefix. Its label and URL are handed to onLinkClicked, as the text's link movement
 * would on a tap. The intent recorded as next started must view that address.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.quasatro.quizzer.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.text.ClickableLinkMovement;

/** The about page shows its text with links; a web link opens in a viewer. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void followsAWebLinkOfTheAboutText() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView description = activity.findViewById(R.id.title);
        Spanned text = (Spanned) description.getText();
        URLSpan guide = null;
        // When several spans match, the last one found is kept.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class))
            if (span.getURL().startsWith("https://docs.example/"))
                guide = span;
        assertNotNull(guide);

        // What the text's link movement tells the screen when the link is tapped.
        String label = text.subSequence(text.getSpanStart(guide), text.getSpanEnd(guide)).toString();
        activity.onLinkClicked(label, ClickableLinkMovement.LinkInfo.of(guide.getURL()), guide.getURL());

        // Robolectric records started activities instead of launching them, so the intent is read
        // from the shadow.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://docs.example/documentations/", opened.getDataString());
    }
}
