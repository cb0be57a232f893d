/*
 * Error reply to a request for a group's archives. It holds the failure, the id of the request it
 * answers, and that request's body with the group id. One constructor takes an AgisMediaException
 * and the other an SQLException. Both hand the get-archives error type to ControlError and store
 * the body.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

/**
 * Error reply to GroupGetArchivesRequest.
 *
 * message direction:  Client <-- Server
 */
public class GroupGetArchivesError extends ControlError {

    private final static MessageType MESSAGE_TYPE = MessageType.GROUP_GET_ARCHIVES_ERROR;

    /**
     * Keeps the failed request's payload so the receiver can tell which group's archives could not
     * be fetched.
     */
    protected final GroupGetArchivesRequest.Body requestBody;

    public GroupGetArchivesError(AgisMediaException exception, long requestId, GroupGetArchivesRequest.Body requestBody) {
        super(MESSAGE_TYPE, exception, requestId);
        this.requestBody = requestBody;
    }

    public GroupGetArchivesError(SQLException exception, long requestId, GroupGetArchivesRequest.Body requestBody) {
        super(MESSAGE_TYPE, exception, requestId);
        this.requestBody = requestBody;
    }

    /**
     * Converts the bytes to text with the inherited helper, then parses the JSON into this class
     * with the shared Gson instance.
     */
    public static GroupGetArchivesError fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupGetArchivesError.class);
    }

    public GroupGetArchivesRequest.Body getRequestBody() {
        return this.requestBody;
    }

}
