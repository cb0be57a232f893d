/*
 * Error reply to a group deletion. It holds the failure, the id of the request it answers, and the
 * body of the deletion request. Its two constructors differ only in the exception type,
 * AgisMediaException or SQLException, and both pass the same message type to ControlError.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

/**
 * Error reply to GroupDeleteRequest.
 *
 * message direction:  Client <-- Server
 */
public class GroupDeleteError extends ControlError {

    private final static MessageType MESSAGE_TYPE = MessageType.GROUP_DELETE_ERROR;

    /**
     * The payload of the failed request, so the receiver can read, through getGroupId, which group
     * the deletion targeted.
     */
    protected final GroupDeleteRequest.Body requestBody;

    public GroupDeleteError(final AgisMediaException exception, final long requestId, final GroupDeleteRequest.Body requestBody) {
        super(MESSAGE_TYPE, exception, requestId);
        this.requestBody = requestBody;
    }

    public GroupDeleteError(final SQLException exception, final long requestId, final GroupDeleteRequest.Body requestBody) {
        super(MESSAGE_TYPE, exception, requestId);
        this.requestBody = requestBody;
    }

    /**
     * Reverses serialization: converts the bytes to a string with the inherited helper and parses
     * it as JSON into this class.
     */
    public static GroupDeleteError fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupDeleteError.class);
    }

    public GroupDeleteRequest.Body getRequestBody() {
        return this.requestBody;
    }

}
