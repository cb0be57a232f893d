/*
 * Formats a Duration as clock text, showing hours only when there is at least one whole hour.
 */
package com.cyvavia.media.util.time;

import java.time.Duration;

public class DurationFormat
{
    public static String formatHMMSS(Duration duration)
    {
        String result = null;

        long seconds = duration.getSeconds();

        // Fractions of a second are dropped. For example, 3725 seconds gives 1:02:05, and 125
        // seconds gives 02:05.
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secondsRemaining = seconds % 60;

        if (hours > 0)
        {
            result = String.format("%d:%02d:%02d", hours, minutes, secondsRemaining);
        }
        else
        {
            result = String.format("%02d:%02d", minutes, secondsRemaining);
        }

        return (result);
    }
}
