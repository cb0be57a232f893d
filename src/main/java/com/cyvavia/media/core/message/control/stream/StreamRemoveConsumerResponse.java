/*
 * Successful reply to a consumer removal, holding the response id through ResponseMessage plus the
 * stream id and consumer id as plain longs; fromValue rebuilds it from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;

public class StreamRemoveConsumerResponse extends ResponseMessage
{
	protected final long streamId;
	/**
	 * Only the id, not a User, unlike StreamAddConsumerResponse and
	 * StreamRemoveConsumerNotification, which carry the full User.
	 */
	protected final long consumerId;

	public StreamRemoveConsumerResponse(long responseId, long streamId, long consumerId)
	{
		super(MessageType.STREAM_REMOVE_CONSUMER_RESPONSE, responseId);
		this.streamId = streamId;
		this.consumerId = consumerId;
	}

	public static StreamRemoveConsumerResponse fromValue(byte[] value)
	{
		String text = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(text, StreamRemoveConsumerResponse.class);
	}

	public long getConsumerId()
	{
		return this.consumerId;
	}

	public long getStreamId()
	{
		return this.streamId;
	}
}
