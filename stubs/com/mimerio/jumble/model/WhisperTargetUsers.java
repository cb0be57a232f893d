/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.model;

import java.util.Collections;
import java.util.List;

/** Whisper to one user (and, with the flags, to the linked or sub channels of the user's channel). */
public class WhisperTargetUsers implements WhisperTarget {

    private final IUser user;
    private final boolean links;
    private final boolean children;
    private final String group;

    public WhisperTargetUsers(IUser user, boolean links, boolean children, String group) {
        this.user = user;
        this.links = links;
        this.children = children;
        this.group = group;
    }

    public IUser getUser() { return user; }
    public boolean includesLinks() { return links; }
    public boolean includesChildren() { return children; }
    public String getGroup() { return group; }

    @Override
    public List<Integer> getSessions() { return Collections.singletonList(user.getSession()); }

    @Override
    public int getChannelId() { return -1; }

    @Override
    public String getName() { return user.getName(); }
}
