/*
 * Error reply to a logout request: the failure, as AgisMediaException or SQLException, is handed
 * to ControlError with the type and the request's transmission number, and the Body naming the
 * user id is kept here.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class UserLogoutError extends ControlError {
    private static final MessageType MESSAGE_TYPE = MessageType.USER_LOGOUT_ERROR;

    /**
     * Tells the receiver which user id the failed logout named.
     */
    protected final UserLogoutRequest.Body requestBody;

    public UserLogoutError(AgisMediaException e, long requestTransmissionNumber, UserLogoutRequest.Body requestBody) {
        super(MESSAGE_TYPE, e, requestTransmissionNumber);
        this.requestBody = requestBody;
    }

    public UserLogoutError(SQLException e, long requestTransmissionNumber, UserLogoutRequest.Body requestBody) {
        super(MESSAGE_TYPE, e, requestTransmissionNumber);
        this.requestBody = requestBody;
    }

    /**
     * Gson maps the JSON from the decoded bytes onto this class.
     */
    public static UserLogoutError fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserLogoutError.class);
    }

    public UserLogoutRequest.Body getRequestBody() {
        return requestBody;
    }
}
