/*
 * Request to add a user as consumer of a stream, both named by id in a nested Body; the two-long
 * constructor builds that Body and delegates to the Body constructor, and fromValue decodes a
 * whole request from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class StreamAddConsumerRequest extends RequestMessage
{
	protected final Body body;

	public StreamAddConsumerRequest(long streamId, long consumerId)
	{
		this(new Body(streamId, consumerId));
	}

	public StreamAddConsumerRequest(Body body)
	{
		super(MessageType.STREAM_ADD_CONSUMER_REQUEST);
		this.body = body;
	}

	public static StreamAddConsumerRequest fromValue(byte[] bytes)
	{
		String text = ControlMessage.toJavaString(bytes);
		return ControlMessage.GSON.fromJson(text, StreamAddConsumerRequest.class);
	}

	public Body getBody()
	{
		return this.body;
	}

	/**
	 * Payload that StreamAddConsumerError also holds, echoing which stream and consumer the failed
	 * request named.
	 */
	public static class Body
	{
		protected final long streamId;
		protected final long consumerId;

		public Body(long streamId, long consumerId)
		{
			this.streamId = streamId;
			this.consumerId = consumerId;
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
}
