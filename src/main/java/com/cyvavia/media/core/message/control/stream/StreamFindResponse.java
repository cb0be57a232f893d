/*
 * Successful reply to a stream lookup, holding the response id through ResponseMessage and the
 * single Stream found; fromValue rebuilds it from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.stream.Stream;

public class StreamFindResponse extends ResponseMessage
{
	protected final Stream stream;

	public StreamFindResponse(long responseId, Stream stream)
	{
		super(MessageType.STREAM_FIND_RESPONSE, responseId);
		this.stream = stream;
	}

	/**
	 * toJavaString turns the bytes into text and GSON maps that JSON onto this class.
	 */
	public static StreamFindResponse fromValue(byte[] value)
	{
		String text = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(text, StreamFindResponse.class);
	}

	public Stream getStream()
	{
		return this.stream;
	}
}
