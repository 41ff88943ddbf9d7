package services;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.quasatro.quizzer.core.R;

import java.util.Arrays;

import app.bootstrap.PackagePlayConfig;

/**
 * The play modes a package can be played in (the entries of the player's default play mode).
 */
public final class PlayModes {

    private PlayModes() {
    }

    /** The mode packages without a play mode of their own are played in. */
    public static void setDefault(int mode, Context context) {
        PackagePlayConfig.defaultPlayMode = mode;
    }

    /**
     * At start: the default mode the player settings page stored ("player_default_play_mode", one
     * of the entries, whose index is the mode); nothing when none was chosen.
     */
    public static void restoreDefault(Context context) {
        String entry = PreferenceManager.getDefaultSharedPreferences(context).getString("player_default_play_mode", null);
        int mode = Arrays.asList(context.getResources().getStringArray(R.array.player_play_modes)).indexOf(entry);
        if (mode >= 0)
            setDefault(mode, context);
    }
}
