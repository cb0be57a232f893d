/*
 * A mutable record of a timed item: a duration in milliseconds read back as minutes and seconds, a
 * count, a maximum, an active flag, a label and subtitle, and audio playback fields.
 */
package com.lornevex.android.apps.lifering.ui;

public class TimeRecord {
    private int count = 0;
    /**
     * Package-private, so code in the same package may set it without setActive.
     */
    boolean active = false;
    private int durationMillis;
    private int maxValue;
    private String label;
    private String subtitle;
    /** The audio item's key, file path and play position in tenths of a second (message list). */
    private String key;
    private String path;
    private int progress;

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getProgress() {
        return this.progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getLabel() {
        return this.label;
    }

    public void setDurationMillis(int durationMillis) {
        this.durationMillis = durationMillis;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setActive(boolean isActive) {
        this.active = isActive;
    }

    public int getDurationMillis() {
        return this.durationMillis;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getMinutes() {
        // Whole minutes by integer division: 125,400 ms is 125 s, giving 2, and getSeconds gives
        // the remaining 5.
        return (this.durationMillis / 1000) / 60;
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public int getSeconds() {
        // Java division truncates toward zero, so a negative duration yields negative parts;
        // −61,000 ms gives −1 here and −1 minute.
        return (this.durationMillis / 1000) % 60;
    }

    public int getCount() {
        return this.count;
    }

    public boolean isActive() {
        return this.active;
    }
}
