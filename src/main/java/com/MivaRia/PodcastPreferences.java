package com.MivaRia;

import android.content.Context;

/**
 * Player settings kept in the app's shared preferences.
 */
public final class PodcastPreferences {
    static final String PREFERENCES_NAME = "com.MivaRia.PodcastPreferences";
    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type (by constant name); STREAM when none or an unknown name is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, null);
        if (name != null) {
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equals(name))
                    return type;
            }
        }
        return PlayerType.STREAM;
    }
}
