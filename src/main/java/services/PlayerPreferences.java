package services;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.android.quasatro.exercise.activities.QuizActivity;

import app.core.AnalyticsProvider;
import replay.ReplayHandler;
import resources.Integers;

/**
 * The player settings, as the player settings page (xml/player_settings) stores them in the
 * app's default shared preferences.
 */
public class PlayerPreferences {
    static PlayerPreferences instance;
    final SharedPreferences preferences;

    PlayerPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized PlayerPreferences getInstance() {
        if (instance == null)
            instance = new PlayerPreferences(AnalyticsProvider.getInstance());
        return instance;
    }

    /** Removes the given keys: each setting goes back to its default. */
    public void clear(String... keys) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys)
            editor.remove(key);
        editor.apply();
    }

    /** Writes each value at once. */
    public Editor edit() {
        return new Editor();
    }

    /** The quiz picked to preview the settings with; null for the embedded demo. */
    public String getPreviewQuizUri() {
        return preferences.getString("player_quiz_to_use_for_preview", null);
    }

    public boolean isAutoAdaptToQuizLanguage() {
        return preferences.getBoolean("player_auto_adapt_to_quiz_language", true);
    }

    /** The replay handler whose box is checked; SIMPLE when none was chosen. */
    public ReplayHandler.Mode getReplayMode() {
        if (preferences.getBoolean("replay_handler_advanced", false))
            return ReplayHandler.Mode.ADVANCED;
        if (preferences.getBoolean("replay_handler_mixed", false))
            return ReplayHandler.Mode.ADAPTIVELY;
        return ReplayHandler.Mode.SIMPLE;
    }

    /** The four text sizes; a size never set is the default of its integer resource. */
    public QuizActivity.QuizTextSizes getQuizTextSizes(Context context) {
        return new QuizActivity.QuizTextSizes(
                size(context, "player_max_question_label_text_size", Integers.default_max_question_text_size),
                size(context, "player_min_question_label_text_size", Integers.default_min_question_text_size),
                size(context, "player_answer_proposals_label_text_size", Integers.default_answer_proposals_text_size),
                size(context, "player_comment_label_text_size", Integers.default_comment_text_size));
    }

    private Float size(Context context, String key, int defaultRes) {
        return (float) preferences.getInt(key, context.getResources().getInteger(defaultRes));
    }

    /** The media, paging and gesture switches (defaults as in xml/player_settings). */
    public QuizActivity.QuizPlaybackOptions getPlaybackOptions() {
        return new QuizActivity.QuizPlaybackOptions(
                preferences.getBoolean("allow_ambience_sound_auto_play_on_starting", true),
                preferences.getBoolean("loop_question_media", false),
                preferences.getBoolean("player_sound_auto_play", true),
                preferences.getBoolean("player_page_auto_swipe", false),
                preferences.getBoolean("player_answer_auto_submission", false),
                preferences.getBoolean("player_gesture_auto_swipe_pause_on_touch", true),
                preferences.getBoolean("player_gesture_swipe_to_move_next", true));
    }

    public class Editor {
        public Editor putString(String key, String value) {
            preferences.edit().putString(key, value).apply();
            return this;
        }
    }
}
