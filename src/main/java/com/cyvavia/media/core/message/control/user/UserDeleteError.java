/*
 * Error reply to a user deletion request: the failure, as AgisMediaException or SQLException, goes
 * to ControlError with the type and the request's transmission number, while the request Body
 * holding the user id is kept here.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class UserDeleteError extends ControlError {
    private static final MessageType MESSAGE_TYPE = MessageType.USER_DELETE_ERROR;

    /**
     * Lets the receiver read back which user id the failed deletion named.
     */
    protected final UserDeleteRequest.Body requestBody;

    public UserDeleteError(AgisMediaException e, long requestTransmissionNumber, UserDeleteRequest.Body requestBody) {
        super(MESSAGE_TYPE, e, requestTransmissionNumber);
        this.requestBody = requestBody;
    }

    public UserDeleteError(SQLException e, long requestTransmissionNumber, UserDeleteRequest.Body requestBody) {
        super(MESSAGE_TYPE, e, requestTransmissionNumber);
        this.requestBody = requestBody;
    }

    /**
     * Gson maps the JSON text onto this class; malformed text makes Gson throw
     * JsonSyntaxException.
     */
    public static UserDeleteError fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserDeleteError.class);
    }

    public UserDeleteRequest.Body getRequestBody() {
        return requestBody;
    }
}
