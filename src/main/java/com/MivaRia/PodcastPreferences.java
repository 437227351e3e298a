/*
 * Reads the player type from a private preferences file, where it is stored under the constant's
 * name.
 */
package com.MivaRia;

import android.content.Context;

/**
 * Player settings kept in the app's shared preferences.
 */
public final class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.MivaRia.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    /** The stored player type (by constant name); STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored text names no PlayerType
        // constant.
        return PlayerType.valueOf(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
