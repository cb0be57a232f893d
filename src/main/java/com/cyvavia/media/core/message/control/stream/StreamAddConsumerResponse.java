/*
 * Successful reply to an add-consumer request: the response id goes to ResponseMessage, the stream
 * id and full consumer User sit here, and fromValue rebuilds it from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.user.User;

public class StreamAddConsumerResponse extends ResponseMessage
{
	protected final long streamId;
	/**
	 * The whole User rather than only its id, unlike StreamRemoveConsumerResponse, which carries
	 * just consumerId.
	 */
	protected final User consumer;

	public StreamAddConsumerResponse(long responseId, long streamId, User consumer)
	{
		super(MessageType.STREAM_ADD_CONSUMER_RESPONSE, responseId);
		this.streamId = streamId;
		this.consumer = consumer;
	}

	public static StreamAddConsumerResponse fromValue(byte[] value)
	{
		String text = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(text, StreamAddConsumerResponse.class);
	}

	public User getConsumer()
	{
		return this.consumer;
	}

	public long getStreamId()
	{
		return this.streamId;
	}
}
