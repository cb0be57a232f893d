/*
 * Converts between hundred-nanosecond units and microseconds. Each constant overrides only the
 * conversion out of its own unit; calling the other one throws AbstractMethodError.
 */
package com.cyvavia.media.core.time;

public enum TimeUnitHelper
{
    HUNDREDNANOSECONDS
    {
        @Override
        public long toMicros(long t)
        {
            // Integer division truncates, so 25 hundred-nanosecond units become 2 us.
            return t / 10L;
        }

    },
    MICROSECONDS
    {
        @Override
        public long toHundredNanos(long t)
        {
            return t * 10L;
        }
    };

    public long toHundredNanos(long t)
    {
        throw new AbstractMethodError();
    }

    public long toMicros(long t)
    {
        throw new AbstractMethodError();
    }
}
