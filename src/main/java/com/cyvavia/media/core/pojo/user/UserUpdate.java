package com.cyvavia.media.core.pojo.user;

public class UserUpdate {

    protected final String username;
    protected final String displayName;
    protected final UserStatus status;

    public UserUpdate(String username, String displayName, UserStatus status) {
        this.username = username;
        this.displayName = displayName;
        this.status = status;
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
}
