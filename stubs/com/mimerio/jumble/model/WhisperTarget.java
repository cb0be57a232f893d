/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.model;

import java.util.List;

/** A voice target: the sessions (and channel, or -1) voice is routed to while it is selected. */
public interface WhisperTarget {
    List<Integer> getSessions();
    int getChannelId();
    String getName();
}
