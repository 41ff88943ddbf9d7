/*
 * Builds the terms-of-service screen and reads its content view right after setup, with no looper
 * idling, so the terms must already be in place by then. The first assertion ties the app name to
 * the opening sentence, and the second requires that no placeholder token is left unreplaced
 * anywhere in the text.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.quasatro.quizzer.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The terms of service screen shows the terms with the app's name in them. */
@RunWith(RobolectricTestRunner.class)
public class TOSActivityTest {

    @Test
    public void showsTheTermsWithTheAppName() {
        TOSActivity activity = Robolectric.buildActivity(TOSActivity.class).setup().get();

        String terms = ((TextView) activity.findViewById(R.id.ph_content)).getText().toString();

        assertTrue(terms.startsWith("Terms of service of " + activity.getString(R.string.app_name)));
        assertFalse(terms.contains("$appname"));
    }
}
