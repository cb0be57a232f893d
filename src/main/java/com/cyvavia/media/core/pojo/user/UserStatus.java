/*
 * Five user states; fromOrdinal(2) returns BUSY, and an index outside 0 to 4 throws.
 */
package com.cyvavia.media.core.pojo.user;

/**
 * User status
 */
public enum UserStatus {
    OFFLINE, ONLINE, BUSY, INVISIBLE, DISCONNECTED;

    public static UserStatus fromOrdinal (int ordinal) {
        return UserStatus.values()[ordinal];
    }

}
