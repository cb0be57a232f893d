/*
 * Error reply for a failed stream deletion: the cause and request id go to ControlError under
 * STREAM_DELETE_ERROR, and the failed request's body is kept for the receiver; fromValue decodes
 * one from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class StreamDeleteError extends ControlError
{
	private static final MessageType MESSAGE_TYPE = MessageType.STREAM_DELETE_ERROR;

	protected final StreamDeleteRequest.Body requestBody;

	/**
	 * Two constructors, one per failure kind, AgisMediaException or SQLException; both keep the
	 * same body.
	 */
	public StreamDeleteError(AgisMediaException ex, long requestId, StreamDeleteRequest.Body requestBody)
	{
		super(MESSAGE_TYPE, ex, requestId);
		this.requestBody = requestBody;
	}

	public StreamDeleteError(SQLException ex, long requestId, StreamDeleteRequest.Body requestBody)
	{
		super(MESSAGE_TYPE, ex, requestId);
		this.requestBody = requestBody;
	}

	public static StreamDeleteError fromValue(byte[] value)
	{
		String text = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(text, StreamDeleteError.class);
	}

	public StreamDeleteRequest.Body getRequestBody()
	{
		return this.requestBody;
	}
}
