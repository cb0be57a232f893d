/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble;

/** The connected session: own session id and the own talk state. */
public interface IJumbleSession {
    int getSessionId();
    boolean isTalking();
    void setTalkingState(boolean talking);
}
