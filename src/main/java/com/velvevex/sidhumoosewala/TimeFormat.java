/*
 * Formats a playback position for display as minutes and seconds, switching to hours once a full
 * hour is reached.
 */
package com.velvevex.sidhumoosewala;

import java.util.Locale;

public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss" (0 gives "0:00", 65000 gives "1:05"), or "h:mm:ss" from one hour on.
     * Negative values read as 0.
     */
    public static String format(int millis) {
        // Integer division truncates, so 59999 ms shows "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // 3725000 ms is 3725 s: 1 hour, 2 minutes and 5 seconds, giving "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
