package com.solrozo.qcm.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.page.settings.PlayerSettingPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import services.PlayerPreferences;

/** A player setting changed on the settings screen is kept when the screen is opened again. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** Opens the settings, then the player page from the main page's "player settings" entry. */
    private static PlayerSettingPage openPlayerPage(ActivityController<SettingActivity> controller) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment main = controller.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
        ((PreferenceFragmentCompat) main).findPreference("player_settings").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (PlayerSettingPage) controller.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @Test
    public void playerSettingIsKeptAfterARestart() {
        ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class).setup();
        SwitchPreference autoSwipe = (SwitchPreference) openPlayerPage(first).findPreference("player_page_auto_swipe");
        assertFalse(autoSwipe.isChecked());
        autoSwipe.performClick();
        first.pause().stop().destroy();

        ActivityController<SettingActivity> second = Robolectric.buildActivity(SettingActivity.class).setup();
        assertTrue(((SwitchPreference) openPlayerPage(second).findPreference("player_page_auto_swipe")).isChecked());
        assertTrue(PlayerPreferences.getInstance().getPlaybackOptions().isPageAutoSwipe());
    }
}
