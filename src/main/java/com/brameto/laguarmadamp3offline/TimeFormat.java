package com.brameto.laguarmadamp3offline;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as minutes and seconds, for example 75000 as "1:15".
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }
}
