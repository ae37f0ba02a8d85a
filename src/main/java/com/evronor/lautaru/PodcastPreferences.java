package com.evronor.lautaru;

import android.content.Context;

public final class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) { return PlayerType.STREAM; }
}
