/*
 * Converts system clock readings into media time measured from a recorded start instant. start()
 * requires IDLE, records the origin and moves to STARTED, and both conversions require STARTED, so
 * reset() must come before starting again. Results that hit Long.MIN_VALUE or Long.MAX_VALUE are
 * rejected.
 */
package com.cyvavia.media.core.time;

import java.util.concurrent.TimeUnit;

public class MediaTime
{
    protected long startSystemTimeNs;
    protected State state = State.IDLE;

    public void MediaTime()
    {
    }

    public long getStartSystemTimeNs()
    {
        return startSystemTimeNs;
    }

    public State getState()
    {
        return state;
    }

    public void reset()
    {
        this.state = State.IDLE;
    }

    public void start()
    {
        start(System.nanoTime());
    }

    public void start(long startSystemTimeNs)
    {
        verifyState(State.IDLE);
        this.startSystemTimeNs = startSystemTimeNs;
        this.state = State.STARTED;
    }

    public long toMediaTimeNs(long systemTimeNs)
    {
        verifyState(State.STARTED);

        // With a start of 1,000,000 ns and a system time of 1,500,000 ns, this returns 500,000 ns.
        // Times before the start give negative values, which are not rejected.
        long mediaTimeNs = systemTimeNs - startSystemTimeNs;
        verifyTime(mediaTimeNs);

        return mediaTimeNs;
    }

    public long toMediaTimeUs(long systemTimeUs)
    {
        verifyState(State.STARTED);

        // The start is stored in nanoseconds, so the input must come from the same clock base.
        // With a start of 2,000,000 ns and an input of 3,000 us: 3,000,000 − 2,000,000 = 1,000,000
        // ns, which is 1,000 us. An overflowing conversion saturates to the long extremes, and the
        // check below catches it.
        long systemTimeNs = TimeUnit.MICROSECONDS.toNanos(systemTimeUs);
        verifyTime(systemTimeNs);

        long mediaTimeNs = systemTimeNs - startSystemTimeNs;
        long mediaTimeUs = TimeUnit.NANOSECONDS.toMicros(mediaTimeNs);
        verifyTime(mediaTimeUs);

        return mediaTimeUs;
    }

    protected void verifyState(State requiredState)
    {
        if (state != requiredState)
        {
            throw new IllegalStateException("Illegal State: " + state);
        }
    }

    protected void verifyTime(long time)
    {
        // TimeUnit conversions return these two extremes when they overflow, so both are treated
        // as invalid.
        if (time == Long.MIN_VALUE || time == Long.MAX_VALUE)
        {
            throw new IllegalArgumentException("Illegal time: " + time);
        }
    }

    public enum State
    {
        IDLE,
        STARTED
    }
}
