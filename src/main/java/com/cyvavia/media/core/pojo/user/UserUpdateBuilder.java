/*
 * Collects optional user fields through setters that return this for chaining. build then passes
 * username, display name and status, in that order, to a new UserUpdate. Fields never set are
 * passed as null, and each build call creates a new object.
 */
package com.cyvavia.media.core.pojo.user;

public class UserUpdateBuilder {
    protected String username = null;
    protected String displayName = null;
    protected UserStatus status = null;

    public UserUpdate build() {
        return new UserUpdate(username, displayName, status);
    }

    public String getDisplayName() {
        return displayName;
    }

    public UserStatus getStatus() {
        return status;
    }

    public String getUsername() {
        return username;
    }

    public UserUpdateBuilder setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public UserUpdateBuilder setStatus(UserStatus status) {
        this.status = status;
        return this;
    }

    public UserUpdateBuilder setUsername(String username) {
        this.username = username;
        return this;
    }

}
