/*
 * Encodes and decodes one media sample of a stream track as bytes, in one of two big-endian
 * layouts chosen once per process from the current API version. fromValue and toValue both switch
 * on apiVersionCompare, so the encoder and decoder pick the same layout when both ends run the
 * same API version. The 2.0.x layout ends with the raw sample bytes, while the 3.0.x layout
 * prefixes the sample with its length and appends an optional JSON timeline.
 */
package com.cyvavia.media.core.message.data.stream;

import com.cyvavia.media.core.api.ApiVersion;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.data.DataMessage;
import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.core.pojo.sample.SampleTimeline;
import com.cyvavia.media.util.gson.GsonHelper;
import com.cyvavia.media.util.nio.BigEndianByteBuffer;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.Gson;

public class StreamData extends DataMessage
{
	//==================================================================================================
	// Class: 

	public static final Charset CHARSET = StandardCharsets.UTF_8;
	protected static final Gson GSON = GsonHelper.newGson();

	private final static Logger logger = Logger.getLogger(StreamData.class.getName());

	// 1 when the current API version is newer than 2.0.x
	protected static final int apiVersionCompare = ApiVersion.CURRENT.compareTo(ApiVersion.VERSION_2_0_X);

	//==================================================================================================
	// Instance: 

	protected final long streamId;
	protected final int trackId;

	protected final Sample sample;

	//==================================================================================================
	// Constructor: 

	public StreamData(long streamId, int trackId, Sample sample)
	{
		super(MessageType.STREAM_DATA);
		this.streamId = streamId;
		this.trackId = trackId;
		this.sample = sample;
	}

	//==================================================================================================
	// Public: 

	//---------------------------------------------------------------------------------------
	// Value: 

	public static StreamData fromValue(byte[] value)
	{
		// Any compare result other than 1, including 0 for exactly 2.0.x, selects the older
		// layout.
		StreamData result = apiVersionCompare == 1 ? fromValue_3_0_X(value)
				: fromValue_2_0_X(value);
		return result;
	}

	protected static StreamData fromValue_2_0_X(byte[] value)
	{
		ByteBuffer byteBuffer = BigEndianByteBuffer.wrap(value);

		// Fixed 24-byte header: stream id (8), track id (4), timestamp in microseconds (8) and
		// flags (4); a shorter array makes these getters throw BufferUnderflowException.
		long streamId = byteBuffer.getLong();
		int trackId = byteBuffer.getInt();

		long timestampUs = byteBuffer.getLong();
		int flags = byteBuffer.getInt();

		// Everything after the header is the sample payload, so a 30-byte value yields a 6-byte
		// sample and a 24-byte value an empty one.
		byte[] sampleBytes = new byte[byteBuffer.remaining()];
		byteBuffer.get(sampleBytes);

		Sample sample = new Sample(timestampUs, flags, sampleBytes);

		return new StreamData(streamId, trackId, sample);
	}

	protected static StreamData fromValue_3_0_X(byte[] value)
	{
		StreamData result = null;
		ByteBuffer byteBuffer = BigEndianByteBuffer.wrap(value);

		long streamId = byteBuffer.getLong();
		int trackId = byteBuffer.getInt();

		long timestampUs = byteBuffer.getLong();
		int flags = byteBuffer.getInt();

		// The explicit length lets the timeline follow the payload; a negative or too large value
		// is reported as underflow before any array is allocated.
		int sampleLength = byteBuffer.getInt();
		if (sampleLength < 0 || sampleLength > byteBuffer.remaining())
		{
			throw new BufferUnderflowException();
		}
		byte[] sampleBytes = new byte[sampleLength];
		byteBuffer.get(sampleBytes);

		SampleTimeline timeline = null;
		{
			// A length of zero, as written when there is no timeline, or any negative length
			// leaves the timeline null.
			int timelineLength = byteBuffer.getInt();			
			if (timelineLength > 0)
			{
				if (timelineLength > byteBuffer.remaining())
				{
					throw new BufferUnderflowException();
				}
				byte[] timelineBytes = new byte[timelineLength];
				byteBuffer.get(timelineBytes);
				String json = GsonHelper.toJavaString(timelineBytes);
				timeline = GSON.fromJson(json, SampleTimeline.class);
			}
		}
		// Trailing bytes are only logged, so a value with extra data still decodes.
		if (byteBuffer.remaining() != 0)
		{
			logger.info("fromValue_3_0_X() logic error, byteBuffer.remaining() != 0");
		}

		Sample sample = new Sample(timestampUs, flags, sampleBytes, timeline);

		result = new StreamData(streamId, trackId, sample);
		return result;
	}

	public Sample getSample()
	{
		return sample;
	}

	public long getStreamId()
	{
		return streamId;
	}

	public int getTrackId()
	{
		return trackId;
	}

	//--------------------------------------------------------------------------------------------------
	// Value: 

	/**
	 *
	 * @return this stream data encoded as bytes in the layout of the current API version.
	 */
	@Override
	public byte[] toValue()
	{
		byte[] result = (apiVersionCompare == 1) ? toValue_3_0_X() : toValue_2_0_X();
		return result;
	}

	protected byte[] toValue_2_0_X()
	{
		byte[] result;
		try
		{
			result = null;
			try
			{
				daos.writeLong(streamId);
				daos.writeInt(trackId);

				long timestampUs = sample.getTimestampUs();
				daos.writeLong(timestampUs);
				int flags = sample.getFlags();
				daos.writeInt(flags);

				byte[] bytes = sample.getBytes();
				// No length prefix: the decoder takes every remaining byte as the payload, so
				// nothing may follow it.
				daos.write(bytes);

				result = daos.toByteArray();
			}
			catch (IOException ex)
			{
				final Level level = Level.SEVERE;
				final String msg = null;
				// On IOException the failure is logged and null is returned instead of bytes.
				logger.log(level, msg, ex);
			}
		}
		finally
		{
			// daos is shared across calls, so it is reset on both the success and the failure path
			// before the next encoding writes to it.
			daos.reset();
		}
		return result;
	}

	protected byte[] toValue_3_0_X()
	{
		byte[] result;
		try
		{
			result = null;
			try
			{
				daos.writeLong(streamId);
				daos.writeInt(trackId);

				long timestampUs = sample.getTimestampUs();
				daos.writeLong(timestampUs);
				int flags = sample.getFlags();
				daos.writeInt(flags);

				byte[] bytes = sample.getBytes();

				// Length-prefixed payload: a 10-byte sample with no timeline gives 24 + 4 + 10 + 4
				// = 42 bytes in total.
				daos.writeInt(bytes.length);
				daos.write(bytes);

				SampleTimeline timeline = sample.getTimeline();
				if (timeline != null)
				{
					byte[] timelineBytes = GsonHelper.toJsonBytes(GSON, timeline);
					daos.writeInt(timelineBytes.length);
					daos.write(timelineBytes);
				} else
				{
					// A zero length marks an absent timeline, which fromValue_3_0_X turns back
					// into null.
					daos.writeInt(0);
				}

				result = daos.toByteArray();
			}
			catch (IOException ex)
			{
				final Level level = Level.SEVERE;
				final String msg = null;
				logger.log(level, msg, ex);
			}
		}
		finally
		{
			daos.reset();
		}
		return result;
	}

}
