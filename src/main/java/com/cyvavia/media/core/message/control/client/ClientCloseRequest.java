/*
 * Asks to close a client connection and carries a Body with one Reason. The no-argument and Reason
 * constructors both wrap their input in a Body and then pass it to the Body constructor, which
 * tags CLIENT_CLOSE_REQUEST.
 */
package com.cyvavia.media.core.message.control.client;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class ClientCloseRequest extends RequestMessage {

    /**
     * Gson maps these constants by name, so renaming one changes what peers must send.
     */
    public static enum Reason {
        NORMAL, KEEP_ALIVE_TIMEOUT
    }

    protected final Body body;

    public ClientCloseRequest() {
        this(new Body(Reason.NORMAL));
    }

    public ClientCloseRequest(Body body) {
        super(MessageType.CLIENT_CLOSE_REQUEST);
        this.body = body;
    }

    public ClientCloseRequest(Reason reason) {
        this(new Body(reason));
    }

    /**
     * Gson uses a no-argument constructor when one exists, so JSON with no body keeps
     * Body(NORMAL). A body object that lacks reason decodes to a null reason, because Body has no
     * such constructor.
     */
    public static ClientCloseRequest fromValue(byte[] value) {
        String stringValue = ControlMessage.toJavaString(value);

        return GSON.fromJson(stringValue, ClientCloseRequest.class);
    }

    public Body getBody() {
        return body;
    }

    public static class Body {

        protected final Reason reason;

        public Body(Reason reason) {
            this.reason = reason;
        }

        public Reason getReason() {
            return reason;
        }
    }
}
