/*
 * Notification that a stream was deleted, carrying the whole Stream rather than its id and built
 * with no request or response id; fromValue decodes it from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.NotificationMessage;
import com.cyvavia.media.core.pojo.stream.Stream;

public class StreamDeleteNotification extends NotificationMessage
{
	protected final Stream stream;

	public StreamDeleteNotification(Stream stream)
	{
		super(MessageType.STREAM_DELETE_NOTIFICATION);
		this.stream = stream;
	}

	/**
	 * toJavaString turns the bytes into text, then GSON maps it onto this class.
	 */
	public static StreamDeleteNotification fromValue(byte[] value)
	{
		String text = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(text, StreamDeleteNotification.class);
	}

	public Stream getStream()
	{
		return this.stream;
	}
}
