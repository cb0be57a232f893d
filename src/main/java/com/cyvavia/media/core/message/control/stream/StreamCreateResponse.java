/*
 * Successful reply to a stream creation, carrying the response id through ResponseMessage, the
 * created Stream and the group ids; fromValue rebuilds it from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.stream.Stream;

import java.util.List;

public class StreamCreateResponse extends ResponseMessage
{
	protected final Stream stream;
	/**
	 * Group ids sent back with the new stream, the same element type as in
	 * StreamCreateRequest.Body.
	 */
	protected final List<Long> groupIds;

	public StreamCreateResponse(long responseId, Stream stream, List<Long> groupIds)
	{
		super(MessageType.STREAM_CREATE_RESPONSE, responseId);
		this.stream = stream;
		this.groupIds = groupIds;
	}

	public static StreamCreateResponse fromValue(byte[] value)
	{
		String text = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(text, StreamCreateResponse.class);
	}

	public List<Long> getGroupIds()
	{
		return this.groupIds;
	}

	public Stream getStream()
	{
		return this.stream;
	}
}
