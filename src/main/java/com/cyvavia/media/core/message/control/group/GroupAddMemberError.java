/*
 * Reports a failed add-member request. It keeps the request Body, with its group and member ids,
 * next to the error and request id given to ControlError. The AgisMediaException and SQLException
 * constructors differ only in the ControlError constructor they reach, and both use MESSAGE_TYPE.
 * fromValue rebuilds it from bytes through GSON.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class GroupAddMemberError extends ControlError {

    private static final MessageType MESSAGE_TYPE = MessageType.GROUP_ADD_MEMBER_ERROR;

    /**
     * Holds null if the caller passed null; nothing here checks it.
     */
    protected final GroupAddMemberRequest.Body requestBody;

    public GroupAddMemberError(AgisMediaException error, long requestId,
            GroupAddMemberRequest.Body requestBody) {
        super(MESSAGE_TYPE, error, requestId);
        this.requestBody = requestBody;
    }

    public GroupAddMemberError(SQLException error, long requestId,
            GroupAddMemberRequest.Body requestBody) {
        super(MESSAGE_TYPE, error, requestId);
        this.requestBody = requestBody;
    }

    public static GroupAddMemberError fromValue(byte[] value) {
        String stringValue = ControlMessage.toJavaString(value);

        return GSON.fromJson(stringValue, GroupAddMemberError.class);
    }

    public GroupAddMemberRequest.Body getRequestBody() {
        return requestBody;
    }
}
