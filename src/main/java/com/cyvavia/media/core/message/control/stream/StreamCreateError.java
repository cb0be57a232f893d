/*
 * Error reply for a failed stream creation, holding the cause and request id through ControlError
 * plus the failed request's body; since no stream was made, both constructors set the stream id to
 * -1, and fromValue rebuilds one from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class StreamCreateError extends ControlError
{
	private static final MessageType MESSAGE_TYPE = MessageType.STREAM_CREATE_ERROR;

	/**
	 * Holds -1 to mark that no stream id exists for this failed creation.
	 */
	protected final long streamId;
	protected final StreamCreateRequest.Body requestBody;

	public StreamCreateError(AgisMediaException ex, long requestId, StreamCreateRequest.Body requestBody)
	{
		super(MESSAGE_TYPE, ex, requestId);
		this.streamId = -1L;
		this.requestBody = requestBody;
	}

	public StreamCreateError(SQLException ex, long requestId, StreamCreateRequest.Body requestBody)
	{
		super(MESSAGE_TYPE, ex, requestId);
		this.streamId = -1L;
		this.requestBody = requestBody;
	}

	public static StreamCreateError fromValue(byte[] value)
	{
		String text = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(text, StreamCreateError.class);
	}

	public StreamCreateRequest.Body getRequestBody()
	{
		return this.requestBody;
	}

	/**
	 * Returns the constant -1 whatever streamId holds, including a value filled in by fromValue.
	 */
	public long getStreamId()
	{
		return -1L;
	}
}
