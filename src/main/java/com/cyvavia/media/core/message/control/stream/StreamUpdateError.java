/*
 * Error reply to a stream update request, holding the failure given as an AgisMediaException or
 * SQLException, the request's transmission number and the original request Body.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class StreamUpdateError extends ControlError {
    private static final MessageType MESSAGE_TYPE = MessageType.STREAM_UPDATE_ERROR;

    /**
     * Echoes the failed request's Body, so the receiver can see which stream id and StreamUpdate
     * failed.
     */
    protected final StreamUpdateRequest.Body requestBody;

    public StreamUpdateError(AgisMediaException e, long requestTransmissionNumber, StreamUpdateRequest.Body requestBody) {
        super(MESSAGE_TYPE, e, requestTransmissionNumber);
        this.requestBody = requestBody;
    }

    public StreamUpdateError(SQLException e, long requestTransmissionNumber, StreamUpdateRequest.Body requestBody) {
        super(MESSAGE_TYPE, e, requestTransmissionNumber);
        this.requestBody = requestBody;
    }

    /**
     * Gson fills the final fields by reflection from the decoded JSON text.
     */
    public static StreamUpdateError fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), StreamUpdateError.class);
    }

    public StreamUpdateRequest.Body getRequestBody() {
        return requestBody;
    }
}
