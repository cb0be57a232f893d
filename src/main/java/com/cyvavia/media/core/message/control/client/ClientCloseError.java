/*
 * Carries a failed client close back to the sender. The error and request id go to ControlError
 * under CLIENT_CLOSE_ERROR, and the original request Body goes along with them, so the receiver
 * can see which close reason failed. fromValue rebuilds one from raw bytes through the shared GSON
 * instance.
 */
package com.cyvavia.media.core.message.control.client;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

public class ClientCloseError extends ControlError {

    protected final ClientCloseRequest.Body requestBody;

    public ClientCloseError(AgisMediaException error, long requestId,
            ClientCloseRequest.Body requestBody) {
        super(MessageType.CLIENT_CLOSE_ERROR, error, requestId);
        this.requestBody = requestBody;
    }

    public static ClientCloseError fromValue(byte[] value) {
        String stringValue = ControlMessage.toJavaString(value);

        return GSON.fromJson(stringValue, ClientCloseError.class);
    }

    public ClientCloseRequest.Body getRequestBody() {
        return requestBody;
    }
}
