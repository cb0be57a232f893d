/*
 * Error reply to a user lookup by username, carrying the failure as AgisMediaException or
 * SQLException, the request's transmission number and the request Body with the username that was
 * searched for.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class UserFindError extends ControlError {
    private static final MessageType MESSAGE_TYPE = MessageType.USER_FIND_ERROR;

    /**
     * The searched username travels back in this Body.
     */
    protected final UserFindRequest.Body requestBody;

    public UserFindError(AgisMediaException e, long requestTransmissionNumber, UserFindRequest.Body requestBody) {
        super(MESSAGE_TYPE, e, requestTransmissionNumber);
        this.requestBody = requestBody;
    }

    /**
     * Same as the other constructor; only the exception type differs, so database failures can be
     * reported without wrapping.
     */
    public UserFindError(SQLException e, long requestTransmissionNumber, UserFindRequest.Body requestBody) {
        super(MESSAGE_TYPE, e, requestTransmissionNumber);
        this.requestBody = requestBody;
    }

    public static UserFindError fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserFindError.class);
    }

    public UserFindRequest.Body getRequestBody() {
        return requestBody;
    }
}
