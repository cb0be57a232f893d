/*
 * Successful reply to a stream deletion, carrying the response id through ResponseMessage and the
 * deleted Stream itself; fromValue rebuilds it from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.stream.Stream;

public class StreamDeleteResponse extends ResponseMessage
{
	/**
	 * The deleted stream as a whole object, the same type StreamDeleteNotification carries.
	 */
	protected final Stream stream;

	public StreamDeleteResponse(long responseId, Stream stream)
	{
		super(MessageType.STREAM_DELETE_RESPONSE, responseId);
		this.stream = stream;
	}

	public static StreamDeleteResponse fromValue(byte[] value)
	{
		String text = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(text, StreamDeleteResponse.class);
	}

	public Stream getStream()
	{
		return this.stream;
	}
}
