/*
 * Error reply to a request that removes a member from a group. It holds the failure, the id of the
 * request it answers, and that request's body. The two constructors accept an AgisMediaException
 * or an SQLException and otherwise do the same work, passing the remove-member error type to
 * ControlError.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

/**
 * Error reply to GroupRemoveMemberRequest.
 *
 * message direction:  Client <-- Server
 */
public class GroupRemoveMemberError extends ControlError {

    private final static MessageType MESSAGE_TYPE = MessageType.GROUP_REMOVE_MEMBER_ERROR;

    /**
     * The failed removal request's payload, kept so the receiver can see what the removal was
     * asked to do.
     */
    protected final GroupRemoveMemberRequest.Body requestBody;

    public GroupRemoveMemberError(final AgisMediaException exception, final long requestId, final GroupRemoveMemberRequest.Body requestBody) {
        super(MESSAGE_TYPE, exception, requestId);
        this.requestBody = requestBody;
    }

    public GroupRemoveMemberError(final SQLException exception, final long requestId, final GroupRemoveMemberRequest.Body requestBody) {
        super(MESSAGE_TYPE, exception, requestId);
        this.requestBody = requestBody;
    }

    /**
     * Turns the bytes into a string with the inherited helper and parses that JSON into this class
     * with the shared Gson instance.
     */
    public static GroupRemoveMemberError fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupRemoveMemberError.class);
    }

    public GroupRemoveMemberRequest.Body getRequestBody() {
        return this.requestBody;
    }

}
