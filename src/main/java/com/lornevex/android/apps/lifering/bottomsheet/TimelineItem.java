package com.lornevex.android.apps.lifering.bottomsheet;

/**
 * One row of a record's timeline. kind is 1 note, 2 move, 3 photo, 4 audio, 5 video, 6 file;
 * filePath and available describe an attachment (null and true for notes and moves).
 */
public final class TimelineItem {

    private final int kind;
    private final String title;
    private final String subtitle;
    private final String actor;
    private final String text;
    private final long timestamp;
    private final String filePath;
    private final boolean available;

    public TimelineItem(int kind, String title, String subtitle, String actor, String text, long timestamp,
            String filePath, boolean available) {
        this.kind = kind;
        this.title = title;
        this.subtitle = subtitle;
        this.actor = actor;
        this.text = text;
        this.timestamp = timestamp;
        this.filePath = filePath;
        this.available = available;
    }

    public int kind() {
        return kind;
    }

    public String title() {
        return title;
    }

    public String subtitle() {
        return subtitle;
    }

    public String actor() {
        return actor;
    }

    public String text() {
        return text;
    }

    public long timestamp() {
        return timestamp;
    }

    public String filePath() {
        return filePath;
    }

    public boolean available() {
        return available;
    }
}
