/*
 * Notification that a user was added as consumer of a stream, built with only its message type and
 * no request or response id; it holds the stream id and the full consumer User.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.NotificationMessage;
import com.cyvavia.media.core.pojo.user.User;

public class StreamAddConsumerNotification extends NotificationMessage
{
	protected final long streamId;
	protected final User consumer;

	public StreamAddConsumerNotification(long streamId, User consumer)
	{
		super(MessageType.STREAM_ADD_CONSUMER_NOTIFICATION);
		this.streamId = streamId;
		this.consumer = consumer;
	}

	/**
	 * Bytes become text through toJavaString, then GSON maps that JSON onto this class.
	 */
	public static StreamAddConsumerNotification fromValue(byte[] value)
	{
		String text = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(text, StreamAddConsumerNotification.class);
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
