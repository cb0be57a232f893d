/*
 * Holds one user's id, username, creation date, display name and status. All of these are final
 * fields set only by the constructor, and there are no setters. INVALID_ID and ADMINISTRATOR_ID
 * are fixed id values to compare against getId, and the constructor accepts any id without
 * checking it.
 */
package com.cyvavia.media.core.pojo.user;

/**
 * Immutable Plain-Old-Java-Object (POJO) representing a user
 */
public class User {
    /**
     * Invalid user Id
     */
    public static final long INVALID_ID = -1L;

    /**
     * User Id of "Administrator"
     */
    public static final long ADMINISTRATOR_ID = 1L;

    private final long id;
    private final String username;
    /**
     * Kept as the String passed in; nothing here parses or validates it as a date.
     */
    private final String createdDate;
    private final String displayName;
    private final UserStatus status;

    public User(long id,
                String username,
                String createdDate,
                String displayName,
                UserStatus status) {
        this.id = id;
        this.username = username;
        this.createdDate = createdDate;
        this.displayName = displayName;
        this.status = status;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getId() {
        return id;
    }

    public UserStatus getStatus() {
        return status;
    }

    public String getUsername() {
        return username;
    }
}
