/*
 * Error reply for a failed consumer listing: the cause and request id pass to ControlError under
 * STREAM_GET_CONSUMERS_ERROR, and the failed request's body, naming the stream, is kept; fromValue
 * decodes one from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class StreamGetConsumersError extends ControlError
{
	private static final MessageType MESSAGE_TYPE = MessageType.STREAM_GET_CONSUMERS_ERROR;

	protected final StreamGetConsumersRequest.Body requestBody;

	/**
	 * One constructor per failure kind, AgisMediaException or SQLException; both use the same type
	 * constant and keep the body as given.
	 */
	public StreamGetConsumersError(AgisMediaException ex, long requestId, StreamGetConsumersRequest.Body requestBody)
	{
		super(MESSAGE_TYPE, ex, requestId);
		this.requestBody = requestBody;
	}

	public StreamGetConsumersError(SQLException ex, long requestId, StreamGetConsumersRequest.Body requestBody)
	{
		super(MESSAGE_TYPE, ex, requestId);
		this.requestBody = requestBody;
	}

	public static StreamGetConsumersError fromValue(byte[] value)
	{
		String text = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(text, StreamGetConsumersError.class);
	}

	public StreamGetConsumersRequest.Body getRequestBody()
	{
		return this.requestBody;
	}
}
