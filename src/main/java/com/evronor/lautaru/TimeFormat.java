/*
 * Turns a playback position in milliseconds into clock text, dropping any fraction of a second.
 */
package com.evronor.lautaru;

import java.util.Locale;

/** Formats a playback position for the time text. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int milliseconds) {
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        // Minutes within the hour: 3784000 ms is 3784 s, so 1 hour, 63 % 60 = 3 minutes and 4
        // seconds, giving 1:03:04.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
