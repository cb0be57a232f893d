/*
 * Error reply for a failed consumer removal: the cause and request id pass to ControlError under
 * STREAM_REMOVE_CONSUMER_ERROR, and the failed request's body, with its stream and consumer ids,
 * is kept; fromValue decodes one from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class StreamRemoveConsumerError extends ControlError
{
	private static final MessageType MESSAGE_TYPE = MessageType.STREAM_REMOVE_CONSUMER_ERROR;

	protected final StreamRemoveConsumerRequest.Body requestBody;

	/**
	 * Two constructors, one per failure kind, AgisMediaException or SQLException; both keep the
	 * same body reference.
	 */
	public StreamRemoveConsumerError(AgisMediaException ex, long requestId, StreamRemoveConsumerRequest.Body requestBody)
	{
		super(MESSAGE_TYPE, ex, requestId);
		this.requestBody = requestBody;
	}

	public StreamRemoveConsumerError(SQLException ex, long requestId, StreamRemoveConsumerRequest.Body requestBody)
	{
		super(MESSAGE_TYPE, ex, requestId);
		this.requestBody = requestBody;
	}

	public static StreamRemoveConsumerError fromValue(byte[] value)
	{
		String text = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(text, StreamRemoveConsumerError.class);
	}

	public StreamRemoveConsumerRequest.Body getRequestBody()
	{
		return this.requestBody;
	}
}
