/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.util;

/** Thrown when session state is asked for while the service is not connected. */
public class JumbleDisconnectedException extends RuntimeException {

    public JumbleDisconnectedException() {
        super("Caller attempted to use the protocol while disconnected.");
    }
}
