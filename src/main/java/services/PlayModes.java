package services;

import android.content.Context;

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
}
