/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.model;

import java.util.List;

public interface IChannel {
    int getId();
    String getName();
    IChannel getParent();
    List<? extends IUser> getUsers();
    List<? extends IChannel> getSubchannels();
}
