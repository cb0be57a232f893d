package com.cyvavia.media.android.system;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/**
 * The SystemClockHelper
 */
public class SystemClockHelper {

    /**
     * Elapsed real time micros long.
     *
     * @return this long
     */
    public static long elapsedRealtimeMicros() {
        long nanos = elapsedRealtimeNanos();
        // Truncates toward zero, for example 1,234,567,891 ns gives 1,234,567 µs.
        return TimeUnit.NANOSECONDS.toMicros(nanos);
    }

    /**
     * Elapsed real time nanos long.
     *
     * @return this long
     */
    public static long elapsedRealtimeNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }

    /**
     * Uptime micros long.
     *
     * @return this long
     */
    public static long uptimeMicros() {
        // Uptime stops during deep sleep, unlike elapsedRealtime.
        long millis = SystemClock.uptimeMillis();
        return TimeUnit.MILLISECONDS.toMicros(millis);
    }

    /**
     * Uptime nanos long.
     *
     * @return this long
     */
    public static long uptimeNanos() {
        // Derived from milliseconds, so resolution stays 1 ms. For example, 1234 ms gives
        // 1,234,000,000 ns.
        long millis = SystemClock.uptimeMillis();
        return TimeUnit.MILLISECONDS.toNanos(millis);
    }
}
