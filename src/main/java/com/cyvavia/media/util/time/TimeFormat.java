/*
 * Turns a millisecond count into rough English text, either as an age ("... ago") or as a length.
 * It picks a unit from the size of the count and divides with truncation. It also makes date
 * formatters with fixed patterns.
 */
package com.cyvavia.media.util.time;

import java.text.SimpleDateFormat;

public class TimeFormat
{
    @SuppressWarnings("RedundantStringToString")
    public static String formatMillisecondsAgo(long millisecondsAgo)
    {
        String result = "";

        // Integer division truncates, so 1999 ms counts as 1 second.
        long secondsAgo = millisecondsAgo / 1000;

        // Each bound is one past a whole unit, so exactly 60 seconds reads "60 seconds ago" and
        // 3600 reads "60 minutes ago", while 3601 gives "1 hours ago". Negative input falls into
        // this branch, for example "-5 seconds ago".
        if (secondsAgo < 61)
        {
            result = Long.toString(secondsAgo).toString() + " seconds ago";
        }
        else if (secondsAgo < 3601)
        {
            result = Long.toString(secondsAgo / 60) + " minutes ago";
        }
        else if (secondsAgo < 86401)
        {
            result = Long.toString(secondsAgo / 3600) + " hours ago";
        }
        else if (secondsAgo < 2592001)
        {
            result = Long.toString(secondsAgo / 86400) + " days ago";
        }
        else if (secondsAgo < 31104001)
        {
            // For example, 2592001 seconds gives "1 months ago". Any count past this range reaches
            // the years branch, so the result is never left empty.
            result = Long.toString(secondsAgo / (31104000 / 12)) + " months ago";
        }
        else if (secondsAgo > 31104000)
        {
            // There are 86400 seconds per day.
            // There are 360 days per year.
            // There are 31104000 seconds per year.
            // There are 2592000 seconds per month.

            result = Long.toString(secondsAgo / (31104000)) + " years ago";
        }

        return (result);
    }

    @SuppressWarnings("RedundantStringToString")
    public static String formatMillisecondsDuration(long millisecondsDuration)
    {
        String result = "";

        // Uses the same thresholds and truncation as formatMillisecondsAgo, with neutral plural
        // suffixes. For example, 90000 ms gives "1 minute(s)".
        long durationSeconds = millisecondsDuration / 1000;

        if (durationSeconds < 61)
        {
            result = Long.toString(durationSeconds).toString() + " second(s)";
        }
        else if (durationSeconds < 3601)
        {
            result = Long.toString(durationSeconds / 60) + " minute(s)";
        }
        else if (durationSeconds < 86401)
        {
            result = Long.toString(durationSeconds / 3600) + " hour(s)";
        }
        else if (durationSeconds < 2592001)
        {
            result = Long.toString(durationSeconds / 86400) + " day(s)";
        }
        else if (durationSeconds < 31104001)
        {
            result = Long.toString(durationSeconds / (31104000 / 12)) + " month(s)";
        }
        else if (durationSeconds > 31104000)
        {
            // There are 86400 seconds per day.
            // There are 360 days per year.
            // There are 31104000 seconds per year.
            // There are 2592000 seconds per month.

            result = Long.toString(durationSeconds / (31104000)) + " year(s)";
        }

        return (result);
    }

    public static String formatTimeAsString()
    {
        return ("");
    }

    /**
     * Returns a new formatter on each call, because one SimpleDateFormat shared between threads is
     * not thread-safe. The zero-padded numeric fields, with no spaces or colons, make the text
     * sort in time order for four-digit years.
     */
    public static SimpleDateFormat newBasicDateFormat()
    {
        SimpleDateFormat result = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        return (result);
    }

    /**
     * Uses the default locale for the month abbreviation, so the text varies by locale.
     */
    public static SimpleDateFormat newStandardDateFormat()
    {
        SimpleDateFormat result = new SimpleDateFormat("MMM dd,yyyy HH:mm");
        return (result);
    }
}
