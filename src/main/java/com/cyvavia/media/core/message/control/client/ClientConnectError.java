/*
 * Reports a rejected connect. Besides the error and request id handed to ControlError, it returns
 * the request Body the client sent and the server's ApiVersion, which lets a receiver set the
 * body's apiVersion beside the server's. fromValue decodes the bytes through
 * ControlMessage.toJavaString and GSON.
 */
package com.cyvavia.media.core.message.control.client;

import com.cyvavia.media.core.api.ApiVersion;
import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

public class ClientConnectError extends ControlError {

    protected final ClientConnectRequest.Body requestBody;

    protected final ApiVersion serverApiVersion;

    /**
     * Either extra argument may be null; nothing here checks it, and the getters return whatever
     * was stored.
     */
    public ClientConnectError(AgisMediaException error, long requestId,
            ClientConnectRequest.Body requestBody, ApiVersion serverApiVersion) {
        super(MessageType.CLIENT_CONNECT_ERROR, error, requestId);
        this.requestBody = requestBody;
        this.serverApiVersion = serverApiVersion;
    }

    public static ClientConnectError fromValue(byte[] value) {
        String stringValue = ControlMessage.toJavaString(value);

        return GSON.fromJson(stringValue, ClientConnectError.class);
    }

    public ClientConnectRequest.Body getRequestBody() {
        return requestBody;
    }

    public ApiVersion getServerApiVersion() {
        return serverApiVersion;
    }
}
