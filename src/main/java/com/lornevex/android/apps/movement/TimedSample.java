/*
 * A timestamped float reading with a processed flag that markProcessed sets and nothing clears.
 */
package com.lornevex.android.apps.movement;

public class TimedSample {
    public long timestamp;

    public float value;

    private boolean processed;

    public TimedSample(long timestamp, float value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    public boolean getProcessed() {
        return processed;
    }

    public void markProcessed() {
        this.processed = true;
    }
}
