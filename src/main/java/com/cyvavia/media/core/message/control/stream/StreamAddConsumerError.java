/*
 * Error reply for a request to add a consumer to a stream: the failure cause and request id go to
 * ControlError under the STREAM_ADD_CONSUMER_ERROR type, the failed request's body is kept beside
 * them, and fromValue rebuilds one from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class StreamAddConsumerError extends ControlError
{
	private static final MessageType MESSAGE_TYPE = MessageType.STREAM_ADD_CONSUMER_ERROR;

	/**
	 * The failed request's body, holding the stream and consumer ids it named.
	 */
	protected final StreamAddConsumerRequest.Body requestBody;

	public StreamAddConsumerError(AgisMediaException ex, long requestId, StreamAddConsumerRequest.Body requestBody)
	{
		super(MESSAGE_TYPE, ex, requestId);
		this.requestBody = requestBody;
	}

	public StreamAddConsumerError(SQLException ex, long requestId, StreamAddConsumerRequest.Body requestBody)
	{
		super(MESSAGE_TYPE, ex, requestId);
		this.requestBody = requestBody;
	}

	public static StreamAddConsumerError fromValue(byte[] value)
	{
		String text = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(text, StreamAddConsumerError.class);
	}

	public StreamAddConsumerRequest.Body getRequestBody()
	{
		return this.requestBody;
	}
}
