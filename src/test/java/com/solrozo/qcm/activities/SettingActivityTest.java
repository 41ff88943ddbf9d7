/*
 * Robolectric tests change a player setting on SettingActivity's player page and check that it is
 * kept in a new activity, and that a question text size set there reaches QuizActivity when the
 * page previews its demo quiz. Before each test the PlayerPreferences static instance is cleared.
 * After each test the QRunner instance is released and start-up work is settled, so one test's
 * state does not carry into the next.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.exercise.activities.QuizActivity;
import com.quasatro.core.engines.QRunner;

import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.page.settings.PlayerSettingPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import services.PlayerPreferences;

/**
 * A player setting changed on the settings screen is kept when the screen is opened again, and
 * reaches the player the page previews.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void setUp() throws Exception {
        // the player settings are a process singleton: each test starts with its own application
        java.lang.reflect.Field instance = PlayerPreferences.class.getDeclaredField("instance");
        // The field is private, so reflection opens it; a static field is set with a null target.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void letStartUpEnd() throws InterruptedException {
        // Releases the runner that the preview test starts before start-up work is settled.
        QRunner.getInstance().release();
        host.StartUp.settle();
    }

    /** Opens the settings, then the player page from the main page's "player settings" entry. */
    private static PlayerSettingPage openPlayerPage(ActivityController<SettingActivity> controller) {
        // The idle lets the main page attach before its preference is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment main = controller.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
        ((PreferenceFragmentCompat) main).findPreference("player_settings").performClick();
        // The "player_settings" click puts the player page into the main container, and this idle
        // commits it.
        shadowOf(Looper.getMainLooper()).idle();
        return (PlayerSettingPage) controller.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @Test
    public void playerSettingIsKeptAfterARestart() {
        // The switch starts off and is turned on, then the activity is taken down completely
        // before a second one is built.
        ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class).setup();
        SwitchPreference autoSwipe = (SwitchPreference) openPlayerPage(first).findPreference("player_page_auto_swipe");
        assertFalse(autoSwipe.isChecked());
        autoSwipe.performClick();
        first.pause().stop().destroy();

        ActivityController<SettingActivity> second = Robolectric.buildActivity(SettingActivity.class).setup();
        assertTrue(((SwitchPreference) openPlayerPage(second).findPreference("player_page_auto_swipe")).isChecked());
        // The singleton, read again after the reset in setUp, must hold the stored value as well.
        assertTrue(PlayerPreferences.getInstance().getPlaybackOptions().isPageAutoSwipe());
    }

    @Test
    public void aQuestionTextSizeSetOnThePageShowsInThePreviewedQuiz() throws Exception {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        PlayerSettingPage page = openPlayerPage(controller);
        String title = page.findPreference("player_max_question_label_text_size").getTitle().toString();
        RecyclerView list = page.getListView();
        // The seek bar's row is found by matching the preference title with the title view of each
        // laid-out row.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row.findViewById(android.R.id.title);
            if (label != null && title.contentEquals(label.getText())) {
                SeekBar bar = row.findViewById(android.R.id.progress);
                // Progress is set to 44 - 10 = 34 while the assert expects 44 sp, matching a
                // preference value 10 above the bar's progress.
                bar.setProgress(44 - 10);
                // Calling onStopTrackingTouch directly hands the value to the preference, as the
                // end of a drag would.
                shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            }
        }

        // "Preview as a quiz" plays the embedded demo
        shadowOf(controller.get()).clickMenuItem(resources.Ids.action_preview_quiz);
        Intent play = null;
        // Polls up to 10 s for the intent the preview menu item started.
        for (long end = System.currentTimeMillis() + 10000; play == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            play = shadowOf(controller.get()).getNextStartedActivity();
        }
        // Robolectric records started activities without launching them, so the recorded intent is
        // played in a QuizActivity built here.
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, play).setup().get();
        for (long end = System.currentTimeMillis() + 10000; quiz.getCurrentPage() == null && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        TextView question = quiz.getCurrentPage().getView().findViewById(app.res2.IdRes.questionText);
        assertEquals("Which planet is known as the red planet?", question.getText().toString());
        // getTextSize is in pixels; dividing by scaledDensity gives sp, compared with 44 within
        // 0.01.
        assertEquals(44f, question.getTextSize() / quiz.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }
}
