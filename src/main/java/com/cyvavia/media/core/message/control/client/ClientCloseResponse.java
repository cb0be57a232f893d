/*
 * Success reply to a client close; it holds only the request id it answers, passed to
 * ResponseMessage with CLIENT_CLOSE_RESPONSE, and fromValue decodes raw bytes with GSON.
 */
package com.cyvavia.media.core.message.control.client;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;

public class ClientCloseResponse extends ResponseMessage {

    public ClientCloseResponse(long requestId) {
        super(MessageType.CLIENT_CLOSE_RESPONSE, requestId);
    }

    public static ClientCloseResponse fromValue(byte[] value) {
        String stringValue = ControlMessage.toJavaString(value);

        return GSON.fromJson(stringValue, ClientCloseResponse.class);
    }
}
