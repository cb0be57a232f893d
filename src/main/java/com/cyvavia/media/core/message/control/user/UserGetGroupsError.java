/*
 * Error reply to a request for a user's groups: the failure, given as AgisMediaException or
 * SQLException, goes to ControlError with the type and the request's transmission number, and the
 * request Body with the user id is stored here.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class UserGetGroupsError extends ControlError {
    private static final MessageType MESSAGE_TYPE = MessageType.USER_GET_GROUPS_ERROR;

    /**
     * Holds the user id whose groups could not be fetched.
     */
    protected final UserGetGroupsRequest.Body requestBody;

    public UserGetGroupsError(AgisMediaException e, long requestTransmissionNumber, UserGetGroupsRequest.Body requestBody) {
        super(MESSAGE_TYPE, e, requestTransmissionNumber);
        this.requestBody = requestBody;
    }

    public UserGetGroupsError(SQLException e, long requestTransmissionNumber, UserGetGroupsRequest.Body requestBody) {
        super(MESSAGE_TYPE, e, requestTransmissionNumber);
        this.requestBody = requestBody;
    }

    /**
     * Gson fills the fields from the decoded JSON text.
     */
    public static UserGetGroupsError fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserGetGroupsError.class);
    }

    public UserGetGroupsRequest.Body getRequestBody() {
        return requestBody;
    }
}
