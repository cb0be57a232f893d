/*
 * Error reply for a failed stream lookup: the cause and request id pass to ControlError under
 * STREAM_FIND_ERROR, and the failed request's body, which holds the description searched for, is
 * kept alongside; fromValue decodes one from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class StreamFindError extends ControlError
{
	private static final MessageType MESSAGE_TYPE = MessageType.STREAM_FIND_ERROR;

	/**
	 * Lets the receiver see which description the failed lookup used.
	 */
	protected final StreamFindRequest.Body requestBody;

	public StreamFindError(AgisMediaException ex, long requestId, StreamFindRequest.Body requestBody)
	{
		super(MESSAGE_TYPE, ex, requestId);
		this.requestBody = requestBody;
	}

	public StreamFindError(SQLException ex, long requestId, StreamFindRequest.Body requestBody)
	{
		super(MESSAGE_TYPE, ex, requestId);
		this.requestBody = requestBody;
	}

	public static StreamFindError fromValue(byte[] value)
	{
		String text = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(text, StreamFindError.class);
	}

	public StreamFindRequest.Body getRequestBody()
	{
		return this.requestBody;
	}
}
