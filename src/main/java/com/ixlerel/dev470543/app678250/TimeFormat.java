/*
 * Formats playback positions as minutes and seconds for display, with Locale.US keeping the digits
 * ASCII.
 */
package com.ixlerel.dev470543.app678250;

import java.util.Locale;

public final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as minutes and seconds, e.g. 65000 gives "1:05" and 0 gives "0:00". */
    public static String format(int millis) {
        // Integer division drops the milliseconds, so 1999 gives 1 second. There is no hour field,
        // so 3600000 gives "60:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
