package lex.smoothjazzmusic.biz;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds for the time labels: "m:ss" under an hour, "h:mm:ss"
 * from an hour on. Negative (unknown) times show as "0:00".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        // Truncates to whole seconds. For example, 59,999 ms shows "0:59" and 3,725,000 ms shows
        // "1:02:05".
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
