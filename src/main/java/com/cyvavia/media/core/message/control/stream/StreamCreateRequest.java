/*
 * Request to create a stream for a producer, carrying a track list, a description, telemetry and a
 * list of group ids in a nested Body; the five-argument constructor builds that Body and
 * delegates, and fromValue decodes a request from JSON bytes.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.telemetry.Telemetry;

import java.util.List;

public class StreamCreateRequest extends RequestMessage
{
	protected final Body body;

	public StreamCreateRequest(long producerId, TrackList trackList, String description, Telemetry telemetry, List<Long> groupIds)
	{
		this(new Body(producerId, trackList, description, telemetry, groupIds));
	}

	public StreamCreateRequest(Body body)
	{
		super(MessageType.STREAM_CREATE_REQUEST);
		this.body = body;
	}

	public static StreamCreateRequest fromValue(byte[] bytes)
	{
		String text = ControlMessage.toJavaString(bytes);
		return ControlMessage.GSON.fromJson(text, StreamCreateRequest.class);
	}

	public Body getBody()
	{
		return this.body;
	}

	/**
	 * Payload that StreamCreateError also holds, so the failed request's producer, tracks,
	 * description and groups travel back with the error.
	 */
	public static class Body
	{
		protected final long producerId;
		protected final TrackList trackList;
		protected final String description;
		protected final Telemetry telemetry;
		/**
		 * Stored as passed, not copied, so later changes to the caller's list show through
		 * getGroupIds; StreamCreateResponse carries group ids back as well.
		 */
		protected final List<Long> groupIds;

		public Body(long producerId, TrackList trackList, String description, Telemetry telemetry, List<Long> groupIds)
		{
			this.producerId = producerId;
			this.trackList = trackList;
			this.description = description;
			this.telemetry = telemetry;
			this.groupIds = groupIds;
		}

		public String getDescription()
		{
			return this.description;
		}

		public List<Long> getGroupIds()
		{
			return this.groupIds;
		}

		public long getProducerId()
		{
			return this.producerId;
		}

		public Telemetry getTelemetry()
		{
			return this.telemetry;
		}

		public TrackList getTrackList()
		{
			return this.trackList;
		}
	}
}
