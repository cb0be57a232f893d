/*
 * Anchors presentation timestamps to the System.nanoTime clock. The smallest presentation time
 * seen so far becomes the anchor, paired with the system time at which it was seen. toDelayNs and
 * toNanoTime use that pair to say how long until, or at what system time, a later timestamp is
 * due. The anchor is updated and read under the object lock, and sleepNs turns a delay into a
 * Thread.sleep call.
 */
package com.cyvavia.media.core.time;

import java.util.concurrent.TimeUnit;

public class ReferenceTime
{
    public static final long SLEEP_NANOS_MAX_VALUE = 999999L;
    public static final long SLEEP_NANOS_MIN_VALUE = 00000L;

    /**
     * Both start at Long.MAX_VALUE, so the first presentation time below it becomes the anchor.
     */
    protected long startSystemNanoTime = Long.MAX_VALUE;
    public long startPresentationTimeUs = Long.MAX_VALUE;

    private synchronized void verifyPresentationTimeUs(long systemTimeNanos, long presentationTimeUs)
    {
        // A smaller timestamp arriving later moves the anchor to it and to the current system
        // time.
        if (presentationTimeUs < startPresentationTimeUs)
        {
            startPresentationTimeUs = presentationTimeUs;
            startSystemNanoTime = systemTimeNanos;
        }
    }

    public long getStartPresentationTimeUs()
    {
        return startPresentationTimeUs;
    }

    public long getStartSystemNanoTime()
    {
        return startSystemNanoTime;
    }

    public void sleepNs(long nanoseconds) throws InterruptedException
    {
        if (nanoseconds > 0)
        {
            // For example, 2,500,000 ns splits into 2 ms plus a remainder of 500,000 ns, which
            // always falls within 0 to 999,999.
            long millis = TimeUnit.NANOSECONDS.toMillis(nanoseconds);
            // remaining nanoseconds below one millisecond
            long nanos = nanoseconds - TimeUnit.MILLISECONDS.toNanos(millis);

            Thread.sleep(millis, toSleepNanos(nanos));
        }
    }

    public long toDelayNs(long presentationTimeUs)
    {
        return toDelayNs(System.nanoTime(), presentationTimeUs);
    }

    public synchronized long toDelayNs(long systemTimeNanos, long presentationTimeUs)
    {
        verifyPresentationTimeUs(systemTimeNanos, presentationTimeUs);

        // With an anchor of system time 10,000,000 ns and pts 1,000 us, a call at 12,000,000 ns
        // for pts 5,000 us gives 4,000,000 − 2,000,000 = 2,000,000 ns. A positive result means the
        // timestamp is still that far ahead; a negative one means it is late.
        long systemDelayNs = systemTimeNanos - startSystemNanoTime;

        long presentationDelayUs = presentationTimeUs - startPresentationTimeUs;
        long presentationDelayNs = TimeUnit.MICROSECONDS.toNanos(presentationDelayUs);
        verifyTime(presentationDelayNs);

        return presentationDelayNs - systemDelayNs;
    }

    public long toNanoTime(long presentationTimeUs)
    {
        return toNanoTime(System.nanoTime(), presentationTimeUs);
    }

    public synchronized long toNanoTime(long systemTimeNanos, long presentationTimeUs)
    {
        verifyPresentationTimeUs(systemTimeNanos, presentationTimeUs);

        long systemElapsedNs = systemTimeNanos - startSystemNanoTime;

        long presentationElapsedUs = presentationTimeUs - startPresentationTimeUs;
        long presentationElapsedNs = TimeUnit.MICROSECONDS.toNanos(presentationElapsedUs);
        verifyTime(presentationElapsedNs);

        // Using the same numbers, this returns 12,000,000 + 2,000,000 = 14,000,000 ns, which
        // equals the anchor's system time plus the 4,000,000 ns presentation offset.
        return systemTimeNanos + (presentationElapsedNs - systemElapsedNs);
    }

    protected int toSleepNanos(long nanoseconds)
    {
        boolean inRange = SLEEP_NANOS_MIN_VALUE <= nanoseconds && nanoseconds <= SLEEP_NANOS_MAX_VALUE;
        // Thread.sleep accepts a nanosecond argument only from 0 to 999,999. Values outside that
        // range map to Integer.MIN_VALUE, which Thread.sleep rejects with
        // IllegalArgumentException.
        return inRange ? (int)nanoseconds : Integer.MIN_VALUE;
    }

    protected void verifyTime(long time)
    {
        if (time == Long.MIN_VALUE || time == Long.MAX_VALUE)
        {
            throw new IllegalArgumentException("Illegal time: " + time);
        }
    }
}
