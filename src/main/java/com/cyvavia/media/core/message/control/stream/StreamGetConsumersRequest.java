/*
 * Request for the consumers of one stream, named by id in a nested Body; the long constructor
 * builds the Body and delegates, and fromValue decodes a request from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class StreamGetConsumersRequest extends RequestMessage
{
	protected final Body body;

	public StreamGetConsumersRequest(long streamId)
	{
		this(new Body(streamId));
	}

	public StreamGetConsumersRequest(Body body)
	{
		super(MessageType.STREAM_GET_CONSUMERS_REQUEST);
		this.body = body;
	}

	public static StreamGetConsumersRequest fromValue(byte[] bytes)
	{
		String text = ControlMessage.toJavaString(bytes);
		return ControlMessage.GSON.fromJson(text, StreamGetConsumersRequest.class);
	}

	public Body getBody()
	{
		return this.body;
	}

	/**
	 * Payload that StreamGetConsumersError also holds, so an error reply names the stream.
	 */
	public static class Body
	{
		protected final long streamId;

		public Body(long streamId)
		{
			this.streamId = streamId;
		}

		public long getStreamId()
		{
			return this.streamId;
		}
	}
}
