/*
 * Error reply to a login request, holding the failure (AgisMediaException or SQLException), the
 * request's transmission number and the request Body.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class UserLoginError extends ControlError {
    private static final MessageType MESSAGE_TYPE = MessageType.USER_LOGIN_ERROR;

    /**
     * This Body contains the submitted username and password char array, so the password is
     * carried inside the error message too.
     */
    protected final UserLoginRequest.Body requestBody;

    public UserLoginError(AgisMediaException e, long requestTransmissionNumber, UserLoginRequest.Body requestBody) {
        super(MESSAGE_TYPE, e, requestTransmissionNumber);
        this.requestBody = requestBody;
    }

    public UserLoginError(SQLException e, long requestTransmissionNumber, UserLoginRequest.Body requestBody) {
        super(MESSAGE_TYPE, e, requestTransmissionNumber);
        this.requestBody = requestBody;
    }

    /**
     * Gson maps the decoded JSON onto this class, nested Body included.
     */
    public static UserLoginError fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserLoginError.class);
    }

    public UserLoginRequest.Body getRequestBody() {
        return requestBody;
    }
}
