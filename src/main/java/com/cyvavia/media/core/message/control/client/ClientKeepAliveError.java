/*
 * Reports a failed keep-alive. It passes the error and request id to ControlError under
 * MESSAGE_TYPE and keeps the request Body, whose requestTimeMillis shows when that keep-alive was
 * built. fromValue rebuilds it from bytes via GSON.
 */
package com.cyvavia.media.core.message.control.client;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

public class ClientKeepAliveError extends ControlError {

    /**
     * Keeps the message type in one place for the constructor.
     */
    private static final MessageType MESSAGE_TYPE = MessageType.CLIENT_KEEP_ALIVE_ERROR;

    protected final ClientKeepAliveRequest.Body requestBody;

    public ClientKeepAliveError(AgisMediaException error, long requestId,
            ClientKeepAliveRequest.Body requestBody) {
        super(MESSAGE_TYPE, error, requestId);
        this.requestBody = requestBody;
    }

    public static ClientKeepAliveError fromValue(byte[] value) {
        String stringValue = ControlMessage.toJavaString(value);

        return GSON.fromJson(stringValue, ClientKeepAliveError.class);
    }

    public ClientKeepAliveRequest.Body getRequestBody() {
        return requestBody;
    }
}
