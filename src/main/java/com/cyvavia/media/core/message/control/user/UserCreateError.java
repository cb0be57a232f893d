/*
 * Error reply to a user creation request, holding the failure (AgisMediaException or
 * SQLException), the request's transmission number and the submitted UserCreateRequest.Body.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class UserCreateError extends ControlError {
    private static final MessageType MESSAGE_TYPE = MessageType.USER_CREATE_ERROR;

    /**
     * Fixed at -1L by its initializer; getUserId returns the literal -1 rather than reading this
     * field.
     */
    protected final long userId = -1L;
    protected final UserCreateRequest.Body requestBody;

    public UserCreateError(AgisMediaException e, long requestTransmissionNumber, UserCreateRequest.Body requestBody) {
        super(MESSAGE_TYPE, e, requestTransmissionNumber);
        this.requestBody = requestBody;
    }

    public UserCreateError(SQLException e, long requestTransmissionNumber, UserCreateRequest.Body requestBody) {
        super(MESSAGE_TYPE, e, requestTransmissionNumber);
        this.requestBody = requestBody;
    }

    public static UserCreateError fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserCreateError.class);
    }

    public UserCreateRequest.Body getRequestBody() {
        return requestBody;
    }

    /**
     * Returns -1 for every instance, including ones built by fromValue.
     */
    public long getUserId() {
        return -1;
    }
}
