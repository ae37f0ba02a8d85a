/*
 * Reads the stored player type from the app's private preferences, with STREAM as the default when
 * none is stored.
 */
package com.evronor.lautaru;

import android.content.Context;

/** The player settings kept in the "PodcastPreferences" preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type kept under "PLAYER_TYPE", STREAM by default. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that is not a PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
