/*
 * Request to delete one stream by id, with the id wrapped in a nested Body that StreamDeleteError
 * also holds; the long constructor builds the Body and delegates, and fromValue decodes a request
 * from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class StreamDeleteRequest extends RequestMessage
{
	protected final Body body;

	public StreamDeleteRequest(long streamId)
	{
		this(new Body(streamId));
	}

	public StreamDeleteRequest(Body body)
	{
		super(MessageType.STREAM_DELETE_REQUEST);
		this.body = body;
	}

	/**
	 * Bytes become text through toJavaString, then GSON maps that JSON onto this class.
	 */
	public static StreamDeleteRequest fromValue(byte[] bytes)
	{
		String text = ControlMessage.toJavaString(bytes);
		return ControlMessage.GSON.fromJson(text, StreamDeleteRequest.class);
	}

	public Body getBody()
	{
		return this.body;
	}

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
