/*
 * Reply listing a stream's consumers as full User objects together with the stream id; the
 * response id goes to ResponseMessage, and fromValue rebuilds the reply from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.user.User;

import java.util.List;

public class StreamGetConsumersResponse extends ResponseMessage
{
	protected final long streamId;
	/**
	 * Stored as passed, not copied, so changes to the caller's list show through getConsumers.
	 */
	protected final List<User> consumers;

	public StreamGetConsumersResponse(long respondingId, long streamId, List<User> consumers)
	{
		super(MessageType.STREAM_GET_CONSUMERS_RESPONSE, respondingId);
		this.streamId = streamId;
		this.consumers = consumers;
	}

	public static StreamGetConsumersResponse fromValue(byte[] value)
	{
		String text = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(text, StreamGetConsumersResponse.class);
	}

	public List<User> getConsumers()
	{
		return this.consumers;
	}

	public long getStreamId()
	{
		return this.streamId;
	}
}
