/*
 * Reads the stored player type from the default shared preferences, and uses STREAM when nothing
 * is stored under PLAYER_TYPE.
 */
package com.mivorio.dev821064.app954568;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's stored player choices.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws for a stored name that no constant has.
        return PlayerType.valueOf(name);
    }
}
