/*
 * Request to look up a stream by its description text rather than an id, wrapped in a nested Body;
 * the String constructor builds the Body and delegates, and fromValue decodes a request from JSON
 * bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class StreamFindRequest extends RequestMessage
{
	protected final Body body;

	public StreamFindRequest(Body body)
	{
		super(MessageType.STREAM_FIND_REQUEST);
		this.body = body;
	}

	public StreamFindRequest(String streamDescription)
	{
		this(new Body(streamDescription));
	}

	public static StreamFindRequest fromValue(byte[] bytes)
	{
		String text = ControlMessage.toJavaString(bytes);
		return ControlMessage.GSON.fromJson(text, StreamFindRequest.class);
	}

	public Body getBody()
	{
		return this.body;
	}

	public static class Body
	{
		/**
		 * The only search key; StreamFindResponse returns a single Stream for it.
		 */
		protected final String streamDescription;

		public Body(String streamDescription)
		{
			this.streamDescription = streamDescription;
		}

		public String getStreamDescription()
		{
			return this.streamDescription;
		}
	}
}
