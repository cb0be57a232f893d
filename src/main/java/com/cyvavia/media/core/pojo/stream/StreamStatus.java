/*
 * Five stream states; fromOrdinal(1) returns LIVE, and an index outside 0 to 4 throws.
 */
package com.cyvavia.media.core.pojo.stream;

/**
 * Stream status
 */
public enum  StreamStatus {
    NEW, LIVE, PAUSED, DISCONNECTED, INACTIVE;
    public static StreamStatus fromOrdinal (int ordinal) {
        return StreamStatus.values()[ordinal];
    }
}
