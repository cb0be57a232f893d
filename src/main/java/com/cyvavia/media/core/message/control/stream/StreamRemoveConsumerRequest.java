/*
 * Request to remove a user as consumer of a stream, both named by id in a nested Body; the
 * two-long constructor builds the Body and delegates, and fromValue decodes a request from JSON
 * bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class StreamRemoveConsumerRequest extends RequestMessage
{
	protected final Body body;

	public StreamRemoveConsumerRequest(long streamId, long consumerId)
	{
		this(new Body(streamId, consumerId));
	}

	public StreamRemoveConsumerRequest(Body body)
	{
		super(MessageType.STREAM_REMOVE_CONSUMER_REQUEST);
		this.body = body;
	}

	public static StreamRemoveConsumerRequest fromValue(byte[] bytes)
	{
		String text = ControlMessage.toJavaString(bytes);
		return ControlMessage.GSON.fromJson(text, StreamRemoveConsumerRequest.class);
	}

	public Body getBody()
	{
		return this.body;
	}

	public static class Body
	{
		/**
		 * Unlike the other Body classes here, these fields are public, so callers can read them
		 * without the getters.
		 */
		public final long streamId;
		public final long consumerId;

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
