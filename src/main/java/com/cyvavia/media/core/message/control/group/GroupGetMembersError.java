/*
 * Error reply to a request for a group's members. It holds the failure, the id of the request it
 * answers, and that request's body with the group id. The two constructors accept an
 * AgisMediaException or an SQLException and pass the same get-members error type to ControlError.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

/**
 * Error reply to GroupGetMembersRequest.
 *
 * message direction:  Client <-- Server
 */
public class GroupGetMembersError extends ControlError {

    private final static MessageType MESSAGE_TYPE = MessageType.GROUP_GET_MEMBERS_ERROR;

    /**
     * The failed request's payload, so the receiver can read which group id the member lookup was
     * for.
     */
    protected final GroupGetMembersRequest.Body requestBody;

    public GroupGetMembersError(final AgisMediaException exception, final long requestId, final GroupGetMembersRequest.Body  requestBody) {
        super(MESSAGE_TYPE, exception, requestId);
        this.requestBody = requestBody;
    }

    public GroupGetMembersError(final SQLException exception, final long requestId, final GroupGetMembersRequest.Body  requestBody) {
        super(MESSAGE_TYPE, exception, requestId);
        this.requestBody = requestBody;
    }

    /**
     * Turns the bytes into a string with the inherited helper and parses that JSON into this class
     * with the shared Gson instance.
     */
    public static GroupGetMembersError fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupGetMembersError.class);
    }

    public GroupGetMembersRequest.Body getRequestBody() {
        return this.requestBody;
    }

}
