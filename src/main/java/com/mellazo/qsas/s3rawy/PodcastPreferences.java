package com.mellazo.qsas.s3rawy;

import android.content.Context;

/**
 * How the screens play their tracks.
 */
public class PodcastPreferences {

    /**
     * Tracks are always streamed: STREAM is the only player type.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
