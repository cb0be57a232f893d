/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.model;

public interface IUser {
    int getSession();
    int getUserId();
    String getName();
    IChannel getChannel();
    TalkState getTalkState();
    boolean isMuted();
    boolean isDeafened();
    boolean isSuppressed();
    boolean isSelfMuted();
    boolean isSelfDeafened();
    byte[] getTexture();
    byte[] getTextureHash();
}
