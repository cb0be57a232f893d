/*
 * Reports a failed request to add an archive to a group. It keeps the request Body, so the
 * receiver sees which group and archive ids were involved, and it passes the error with the
 * request id to ControlError. The two constructors accept an AgisMediaException or a SQLException
 * and differ only in which ControlError constructor they call.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class GroupAddArchiveError extends ControlError {

    /**
     * One constant keeps both constructors on the same message type.
     */
    private static final MessageType MESSAGE_TYPE = MessageType.GROUP_ADD_ARCHIVE_ERROR;

    protected final GroupAddArchiveRequest.Body requestBody;

    public GroupAddArchiveError(AgisMediaException error, long requestId,
            GroupAddArchiveRequest.Body requestBody) {
        super(MESSAGE_TYPE, error, requestId);
        this.requestBody = requestBody;
    }

    public GroupAddArchiveError(SQLException error, long requestId,
            GroupAddArchiveRequest.Body requestBody) {
        super(MESSAGE_TYPE, error, requestId);
        this.requestBody = requestBody;
    }

    public static GroupAddArchiveError fromValue(byte[] value) {
        String stringValue = ControlMessage.toJavaString(value);

        return GSON.fromJson(stringValue, GroupAddArchiveError.class);
    }

    public GroupAddArchiveRequest.Body getRequestBody() {
        return requestBody;
    }
}
