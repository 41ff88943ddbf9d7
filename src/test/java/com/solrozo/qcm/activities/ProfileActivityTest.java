/*
 * Fills the display name and e-mail fields of the profile screen and saves them. It then tears the
 * activity down fully and builds a new one, checking that both fields come back and that
 * AnalyticsProvider's current author carries the saved name.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.quasatro.quizzer.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core.AnalyticsProvider;

/** The profile screen edits the user's author profile and keeps it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Test
    public void editedDisplayNameIsKeptAfterARestart() {
        ActivityController<ProfileActivity> first = Robolectric.buildActivity(ProfileActivity.class).setup();
        ((EditText) first.get().findViewById(R.id.profile_display_name)).setText("Ada Lovelace");
        ((EditText) first.get().findViewById(R.id.profile_email)).setText("ada@example.org");
        // The values are stored only through the save button's click handler; typing alone is not
        // enough.
        first.get().findViewById(R.id.quizdroid_profile_action_save).performClick();
        // A full teardown makes the second instance read stored values rather than state kept by
        // the first.
        first.pause().stop().destroy();

        ProfileActivity second = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Ada Lovelace", ((EditText) second.findViewById(R.id.profile_display_name)).getText().toString());
        assertEquals("ada@example.org", ((EditText) second.findViewById(R.id.profile_email)).getText().toString());
        // The saved name must also reach the current author, not only the form.
        assertEquals("Ada Lovelace", AnalyticsProvider.getCurrentAuthor().getDisplayName());
    }
}
