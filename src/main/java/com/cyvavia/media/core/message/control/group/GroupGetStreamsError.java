/*
 * Error reply to a request for a group's streams. It holds the failure, the id of the request it
 * answers, and that request's body with the group id. One constructor takes an AgisMediaException
 * and the other an SQLException. Both pass the get-streams error type to ControlError and store
 * the body.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

/**
 * Error reply to GroupGetStreamsRequest.
 *
 * message direction:  Client <-- Server
 */
public class GroupGetStreamsError extends ControlError {

    private final static MessageType MESSAGE_TYPE = MessageType.GROUP_GET_STREAMS_ERROR;

    /**
     * Keeps the failed request's payload so the receiver can tell which group's streams could not
     * be fetched.
     */
    protected final GroupGetStreamsRequest.Body requestBody;

    public GroupGetStreamsError(AgisMediaException exception, long requestId, GroupGetStreamsRequest.Body requestBody) {
        super(MESSAGE_TYPE, exception, requestId);
        this.requestBody = requestBody;
    }

    public GroupGetStreamsError(SQLException exception, long requestId, GroupGetStreamsRequest.Body requestBody) {
        super(MESSAGE_TYPE, exception, requestId);
        this.requestBody = requestBody;
    }

    /**
     * Converts the bytes to text with the inherited helper, then parses the JSON into this class
     * with the shared Gson instance.
     */
    public static GroupGetStreamsError fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupGetStreamsError.class);
    }

    public GroupGetStreamsRequest.Body getRequestBody() {
        return this.requestBody;
    }

}
