/*
 * Formats playback positions; negative input becomes zero and partial seconds are dropped, so
 * 59999 gives "0:59".
 */
package com.mivorio.dev936288.app1073611;

import java.util.Locale;

public class TimeFormatter {
    /** Milliseconds as "m:ss"; 61000 gives "1:01". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
