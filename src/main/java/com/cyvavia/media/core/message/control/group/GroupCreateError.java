/*
 * Error reply sent when group creation fails. It carries the failure, the id of the request it
 * answers, the original request body and a group id. The cause can be an AgisMediaException or an
 * SQLException. Each cause type has a pair of constructors, and the shorter one of each pair
 * delegates to the longer one with -1 as the group id, so all four end up setting the same fields.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

/**
 * Error reply to GroupCreateRequest.
 *
 * message direction:  Client <-- Server
 */
public class GroupCreateError extends ControlError {

    /**
     * All four constructors share this constant, so every instance carries the group-create error
     * type.
     */
    private final static MessageType MESSAGE_TYPE = MessageType.GROUP_CREATE_ERROR;

    protected final GroupCreateRequest.Body requestBody;
    /**
     * Holds -1 when the error was built through a three-argument constructor. For example, new
     * GroupCreateError(e, 5L, body) gives getGroupId() == -1.
     */
    protected final long groupId;

    public GroupCreateError(final AgisMediaException exception, final long requestId, final GroupCreateRequest.Body requestBody) {
        this(exception, requestId, requestBody, -1L);
    }

    /**
     * The longer form is used when a group id is already known at the time of failure.
     */
    public GroupCreateError(final AgisMediaException exception, final long requestId, final GroupCreateRequest.Body requestBody, final long groupId) {
        super(MESSAGE_TYPE, exception, requestId);
        this.requestBody = requestBody;
        this.groupId = groupId;
    }

    public GroupCreateError(final SQLException exception, final long requestId, final GroupCreateRequest.Body requestBody) {
        this(exception, requestId, requestBody, -1L);
    }

    public GroupCreateError(final SQLException exception, final long requestId, final GroupCreateRequest.Body requestBody, final long groupId) {
        super(MESSAGE_TYPE, exception, requestId);
        this.requestBody = requestBody;
        this.groupId = groupId;
    }

    /**
     * Converts the bytes to text and lets the shared Gson instance parse that JSON into this
     * class, so field values come from the received text and not from constructor arguments.
     */
    public static GroupCreateError fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupCreateError.class);
    }

    public long getGroupId() {
        return this.groupId;
    }

    public GroupCreateRequest.Body getRequestBody() {
        return this.requestBody;
    }

}
