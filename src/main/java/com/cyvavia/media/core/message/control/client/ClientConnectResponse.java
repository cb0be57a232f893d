/*
 * Accepts a client connect by answering the given request id under CLIENT_CONNECT_RESPONSE, with a
 * requestTimeMillis value and the server's ApiVersion; fromValue decodes bytes through GSON.
 */
package com.cyvavia.media.core.message.control.client;

import com.cyvavia.media.core.api.ApiVersion;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;

public class ClientConnectResponse extends ResponseMessage {

    /**
     * Set from the caller's argument, not from the clock. If it holds the request Body's time, the
     * current time minus it gives elapsed milliseconds, for example 1500 - 1200 = 300.
     */
    protected final long requestTimeMillis;

    protected final ApiVersion serverApiVersion;

    public ClientConnectResponse(long requestId, long requestTimeMillis, ApiVersion serverApiVersion) {
        super(MessageType.CLIENT_CONNECT_RESPONSE, requestId);
        this.requestTimeMillis = requestTimeMillis;
        this.serverApiVersion = serverApiVersion;
    }

    public static ClientConnectResponse fromValue(byte[] value) {
        String stringValue = ControlMessage.toJavaString(value);

        return GSON.fromJson(stringValue, ClientConnectResponse.class);
    }

    public long getRequestTimeMillis() {
        return requestTimeMillis;
    }

    public ApiVersion getServerApiVersion() {
        return serverApiVersion;
    }
}
