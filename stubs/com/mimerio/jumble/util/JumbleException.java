/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.util;

public class JumbleException extends Exception {

    public enum JumbleDisconnectReason {
        REJECT,
        USER_KICKED,
        CONNECTION_ERROR,
        OTHER_ERROR
    }

    private final JumbleDisconnectReason reason;

    public JumbleException(String message, JumbleDisconnectReason reason) {
        super(message);
        this.reason = reason;
    }

    public JumbleException(Throwable cause, JumbleDisconnectReason reason) {
        super(cause);
        this.reason = reason;
    }

    public JumbleDisconnectReason getReason() { return reason; }
}
