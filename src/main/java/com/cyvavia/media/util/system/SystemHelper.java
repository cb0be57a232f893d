/*
 * Gives a monotonic clock reading in microseconds by converting System.nanoTime, so it is only
 * meaningful for measuring intervals.
 */
package com.cyvavia.media.util.system;

import java.util.concurrent.TimeUnit;

public class SystemHelper
{
    public static long microTime()
    {
        long result = 0;
        long nanoTime = System.nanoTime();
        TimeUnit timeUnit = TimeUnit.NANOSECONDS;
        result = timeUnit.toMicros(nanoTime);
        return (result);
    }
}
