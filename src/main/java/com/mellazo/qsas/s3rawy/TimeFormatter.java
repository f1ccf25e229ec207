package com.mellazo.qsas.s3rawy;

import java.util.Locale;

/**
 * Formats playback positions and durations for the time labels.
 */
public class TimeFormatter {

    /**
     * Milliseconds as minutes and seconds, "m:ss": 0 gives "0:00", 61000 gives "1:01" and an hour
     * gives "60:00".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
