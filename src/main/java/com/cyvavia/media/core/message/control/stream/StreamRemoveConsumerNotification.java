/*
 * Notification that a user stopped consuming a stream, holding the stream id and the full consumer
 * User and built with no request or response id; fromValue decodes it from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.NotificationMessage;
import com.cyvavia.media.core.pojo.user.User;

public class StreamRemoveConsumerNotification extends NotificationMessage
{
	protected final long streamId;
	/**
	 * A full User, while StreamRemoveConsumerResponse carries only the consumer id.
	 */
	protected final User consumer;

	public StreamRemoveConsumerNotification(long streamId, User consumer)
	{
		super(MessageType.STREAM_REMOVE_CONSUMER_NOTIFICATION);
		this.streamId = streamId;
		this.consumer = consumer;
	}

	public static StreamRemoveConsumerNotification fromValue(byte[] value)
	{
		String text = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(text, StreamRemoveConsumerNotification.class);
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
