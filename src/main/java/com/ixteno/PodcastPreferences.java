package com.ixteno;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio preferences.
 */
final class PodcastPreferences {
    /** The player type chosen in the preference "player_type"; STREAM unless one is chosen. */
    static PlayerType getPlayerType(Context context) {
        // A stored value that names no PlayerType makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
