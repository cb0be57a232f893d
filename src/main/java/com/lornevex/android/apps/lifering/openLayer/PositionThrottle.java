/*
 * Throttles heading samples so one is passed on only while rotation is enabled, orientation is
 * available and something worth reporting changed. offerSample normalizes and stores each sample.
 * It emits on a native mode switch, on the first emission, on a turn of at least one degree, on a
 * changed mode value, or after 1000 ms. offerMode re-emits the stored sample after a mode switch
 * if it is at most 1000 ms old. None of the methods are synchronized, and all of them share the
 * four last* fields.
 */
package com.lornevex.android.apps.lifering.openLayer;

public final class PositionThrottle {
    public static final class Sample {
        private final double degrees;
        private final Integer mode;
        private final long timestamp;

        private Sample(double degrees, Integer mode, long timestamp) {
            this.degrees = degrees;
            this.mode = mode;
            this.timestamp = timestamp;
        }

        public Integer getMode() {
            return mode;
        }

        public double getDegrees() {
            return degrees;
        }
    }

    private Sample lastSample;
    private Sample lastEmitted;
    private long lastTime = Long.MIN_VALUE;
    private int lastMode = Integer.MIN_VALUE;

    /**
     * Maps any finite angle into [0, 360): -30 gives (-30 + 360) % 360 = 330, and 725 gives 5.
     */
    private static double normalizeDegrees(double value) {
        return (value % 360d + 360d) % 360d;
    }

    /**
     * Shortest distance around the circle: 350 and 10 give 340, then min(340, 20) = 20.
     */
    private static double angularDistance(double first, double second) {
        double distance = Math.abs(first - second) % 360d;
        return Math.min(distance, 360d - distance);
    }

    private Sample rememberEmitted(Sample sample, long timestamp) {
        lastEmitted = sample;
        lastTime = timestamp;
        return sample;
    }

    /**
     * Mode values outside 0 to 3 are stored as null rather than rejected.
     */
    private static Integer validMode(Integer mode) {
        if (mode == null || mode < 0 || mode > 3) {
            return null;
        }
        return mode;
    }

    /**
     * A native mode switch forgets the last emission, so the next available sample is emitted at
     * once.
     */
    private boolean changeMode(int mode) {
        if (lastMode == mode) {
            return false;
        }
        lastMode = mode;
        lastEmitted = null;
        lastTime = Long.MIN_VALUE;
        return true;
    }

    private static boolean sameValue(Integer first, Integer second) {
        return first == null ? second == null : first.equals(second);
    }

    public Sample offerSample(
            double degrees,
            Integer mode,
            int nativeMode,
            boolean enabled,
            boolean rotationMode,
            boolean orientationAvailable,
            long timestamp) {
        // Disabling clears everything, including the remembered native mode, so the first call
        // after re-enabling counts as a mode switch.
        if (!enabled || !rotationMode) {
            reset();
            return null;
        }
        // Non-finite angles are dropped before any state changes, including the native mode.
        if (Double.isNaN(degrees) || Double.isInfinite(degrees)) {
            return null;
        }
        boolean modeChanged = changeMode(nativeMode);
        lastSample = new Sample(normalizeDegrees(degrees), validMode(mode), timestamp);
        // The sample is kept even without orientation, so offerMode can emit it later.
        if (!orientationAvailable) {
            return null;
        }
        // Order matters. lastTime is Long.MIN_VALUE only while lastEmitted is null, so the
        // subtraction never runs on it and cannot overflow. A 0.5 degree turn 400 ms after the
        // last emission with the same mode is dropped.
        if (modeChanged
                || lastEmitted == null
                || angularDistance(lastEmitted.degrees, lastSample.degrees) >= 1d
                || !sameValue(lastEmitted.mode, lastSample.mode)
                || timestamp - lastTime >= 1000L) {
            return rememberEmitted(lastSample, timestamp);
        }
        return null;
    }

    public Sample offerMode(
            int nativeMode,
            boolean enabled,
            boolean rotationMode,
            boolean orientationAvailable,
            long timestamp) {
        if (!enabled || !rotationMode) {
            reset();
            return null;
        }
        boolean modeChanged = changeMode(nativeMode);
        if (orientationAvailable) {
            Sample candidate = lastSample;
            if (candidate != null) {
                long age = timestamp - candidate.timestamp;
                // Only a stored sample from the last 1000 ms, and not one from the future, is
                // reused; stored at 5000 and offered at 5800 gives an age of 800.
                if (age >= 0L && age <= 1000L) {
                    // Without a mode switch, a sample that was already emitted is not repeated.
                    if (!modeChanged && lastEmitted != null) {
                        return null;
                    }
                    return rememberEmitted(candidate, timestamp);
                }
                // A stale sample is discarded so that it can never be emitted later.
                lastSample = null;
            }
        }
        return null;
    }

    public void reset() {
        lastSample = null;
        lastEmitted = null;
        lastTime = Long.MIN_VALUE;
        lastMode = Integer.MIN_VALUE;
    }

    /** Forgets the last emitted sample and its time; keeps lastMode and
     * lastSample. */
    public void clearLastSample() {
        lastEmitted = null;
        lastTime = Long.MIN_VALUE;
    }
}
