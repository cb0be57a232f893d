/*
 * Error reply to a find-by-name lookup. It holds the failure, the id of the request it answers,
 * and the lookup's request body containing the searched name. Its two constructors accept either
 * an AgisMediaException or an SQLException and otherwise behave the same.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

/**
 * Error reply to GroupFindRequest.
 *
 * message direction:  Client <-- Server
 */
public class GroupFindError extends ControlError {

    private final static MessageType MESSAGE_TYPE = MessageType.GROUP_FIND_ERROR;

    /**
     * Lets the receiver read back, through getGroupName, the group name that was searched for.
     */
    protected final GroupFindRequest.Body requestBody;

    public GroupFindError(final AgisMediaException exception, final long requestId, final GroupFindRequest.Body  requestBody) {
        super(MESSAGE_TYPE, exception, requestId);
        this.requestBody = requestBody;
    }

    public GroupFindError(final SQLException exception, final long requestId, final GroupFindRequest.Body  requestBody) {
        super(MESSAGE_TYPE, exception, requestId);
        this.requestBody = requestBody;
    }

    /**
     * The bytes are turned into text and mapped from JSON onto this class by the shared Gson
     * instance.
     */
    public static GroupFindError fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupFindError.class);
    }

    public GroupFindRequest.Body getRequestBody() {
        return this.requestBody;
    }

}
