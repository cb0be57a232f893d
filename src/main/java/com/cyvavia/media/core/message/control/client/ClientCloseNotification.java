/*
 * Sends a close as a notice carrying an ErrorType under CLIENT_CLOSE_NOTIFICATION; unlike the
 * response and error types, its constructor takes no request id. Decoding turns the bytes into a
 * Java string, and Gson then fills errorType from the JSON field of that name.
 */
package com.cyvavia.media.core.message.control.client;

import com.cyvavia.media.core.errortype.ErrorType;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.NotificationMessage;

public class ClientCloseNotification extends NotificationMessage {

    protected final ErrorType errorType;

    public ClientCloseNotification(ErrorType errorType) {
        super(MessageType.CLIENT_CLOSE_NOTIFICATION);
        this.errorType = errorType;
    }

    public static ClientCloseNotification fromValue(byte[] value) {
        String stringValue = ControlMessage.toJavaString(value);

        return GSON.fromJson(stringValue, ClientCloseNotification.class);
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
