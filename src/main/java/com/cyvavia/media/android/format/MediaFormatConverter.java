/*
 * Translates track descriptions both ways between Android MediaFormat and the library's
 * TrackFormat, copying a fixed set of keys: bitrate, channel count, color format, two
 * codec-specific data entries, frame rate, height, key-frame interval, mime, rotation, sample
 * rate, track id and width. A key is copied only when the source contains it, so other keys are
 * dropped and absent keys stay absent. Codec-specific data are a ByteBuffer on the MediaFormat
 * side and a byte array on the TrackFormat side.
 */
package com.cyvavia.media.android.format;

import android.media.MediaFormat;

import com.cyvavia.media.core.track.TrackFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaFormatConverter {

	/**
	 * Both conversion methods read and write rotation through this key, so changing it changes
	 * what toTrackFormat picks up from extractor formats.
	 */
	public static final String MediaFormat_KEY_ROTATION;
	public static final String MediaFormat_KEY_TRACK_ID;

	static {
		MediaFormat_KEY_ROTATION = "rotation-degrees";
		MediaFormat_KEY_TRACK_ID = "track-id";
	}

	/**
	 * Copies from position 0 up to the source's limit into a new buffer of equal capacity, leaves
	 * the source at position 0, and flips the clone so it reads from 0 to the copied length.
	 * Example: a source with capacity 16, limit 10 and position 4 gives a clone with capacity 16,
	 * limit 10 and position 0, and the source ends at position 0.
	 */
	protected static ByteBuffer cloneByteBuffer(ByteBuffer buffer) {
		ByteBuffer clone = ByteBuffer.allocate(buffer.capacity());
		((Buffer) buffer).rewind();
		clone.put(buffer);
		((Buffer) buffer).rewind();
		((Buffer) clone).flip();
		return clone;
	}

	/**
	 * Starts from an empty MediaFormat, so a TrackFormat with none of the listed keys yields a
	 * MediaFormat with no entries, not even a mime type.
	 */
	public static MediaFormat toMediaFormat(TrackFormat trackFormat) {
		MediaFormat mediaFormat = new MediaFormat();
		if (trackFormat.containsKey("bitrate")) {
			int value = trackFormat.getInteger("bitrate");
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, value);
		}
		if (trackFormat.containsKey("channel-count")) {
			int value = trackFormat.getInteger("channel-count");
			mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, value);
		}
		if (trackFormat.containsKey("color-format")) {
			int value = trackFormat.getInteger("color-format");
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, value);
		}
		if (trackFormat.containsKey("csd-0")) {
			// wrap does not copy, so the MediaFormat's buffer shares storage with the array that
			// getByteArray returned, positioned at 0 and spanning the array's full length.
			ByteBuffer csd = ByteBuffer.wrap(trackFormat.getByteArray("csd-0"));
			mediaFormat.setByteBuffer("csd-0", csd);
		}
		if (trackFormat.containsKey("csd-1")) {
			ByteBuffer csd = ByteBuffer.wrap(trackFormat.getByteArray("csd-1"));
			mediaFormat.setByteBuffer("csd-1", csd);
		}
		if (trackFormat.containsKey("frame-rate")) {
			int value = trackFormat.getInteger("frame-rate");
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, value);
		}
		if (trackFormat.containsKey("height")) {
			int value = trackFormat.getInteger("height");
			mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, value);
		}
		if (trackFormat.containsKey("i-frame-interval")) {
			int value = trackFormat.getInteger("i-frame-interval");
			mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, value);
		}
		if (trackFormat.containsKey("mime")) {
			String value = trackFormat.getString("mime");
			mediaFormat.setString(MediaFormat.KEY_MIME, value);
		}
		if (trackFormat.containsKey("rotation-degrees")) {
			int value = trackFormat.getInteger("rotation-degrees");
			mediaFormat.setInteger(MediaFormatConverter.MediaFormat_KEY_ROTATION, value);
		}
		if (trackFormat.containsKey("sample-rate")) {
			int value = trackFormat.getInteger("sample-rate");
			mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, value);
		}
		if (trackFormat.containsKey("track-id")) {
			int value = trackFormat.getInteger("track-id");
			mediaFormat.setInteger(MediaFormatConverter.MediaFormat_KEY_TRACK_ID, value);
		}
		if (trackFormat.containsKey("width")) {
			int value = trackFormat.getInteger("width");
			mediaFormat.setInteger(MediaFormat.KEY_WIDTH, value);
		}
		return mediaFormat;
	}

	/**
	 * Mirrors toMediaFormat for the same keys; each getter is reached only after containsKey, so a
	 * missing key is skipped rather than read.
	 */
	public static TrackFormat toTrackFormat(MediaFormat mediaFormat) {
		TrackFormat trackFormat = new TrackFormat();
		if (mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
			int value = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE);
			trackFormat.putInt("bitrate", value);
		}
		if (mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
			int value = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			trackFormat.putInt("channel-count", value);
		}
		if (mediaFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
			int value = mediaFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
			trackFormat.putInt("color-format", value);
		}
		if (mediaFormat.containsKey("csd-0")) {
			ByteBuffer csdBuffer = mediaFormat.getByteBuffer("csd-0");
			// Copies only from the buffer's current position to its limit; with position 0 and
			// limit 5, the array holds 5 bytes.
			byte[] value = new byte[csdBuffer.remaining()];
			csdBuffer.get(value);
			((Buffer) csdBuffer).rewind();
			trackFormat.putByteArray("csd-0", value);
		}
		if (mediaFormat.containsKey("csd-1")) {
			ByteBuffer csdBuffer = mediaFormat.getByteBuffer("csd-1");
			byte[] value = new byte[csdBuffer.remaining()];
			csdBuffer.get(value);
			((Buffer) csdBuffer).rewind();
			trackFormat.putByteArray("csd-1", value);
		}
		if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
			int value = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
			trackFormat.putInt("frame-rate", value);
		}
		if (mediaFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
			int value = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
			trackFormat.putInt("height", value);
		}
		if (mediaFormat.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
			int value = mediaFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
			trackFormat.putInt("i-frame-interval", value);
		}
		if (mediaFormat.containsKey(MediaFormat.KEY_MIME)) {
			String value = mediaFormat.getString(MediaFormat.KEY_MIME);
			trackFormat.putString("mime", value);
		}
		if (mediaFormat.containsKey(MediaFormatConverter.MediaFormat_KEY_ROTATION)) {
			int value = mediaFormat.getInteger(MediaFormatConverter.MediaFormat_KEY_ROTATION);
			trackFormat.putInt("rotation-degrees", value);
		}
		if (mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
			int value = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			trackFormat.putInt("sample-rate", value);
		}
		if (mediaFormat.containsKey(MediaFormatConverter.MediaFormat_KEY_TRACK_ID)) {
			int value = mediaFormat.getInteger(MediaFormatConverter.MediaFormat_KEY_TRACK_ID);
			trackFormat.putInt("track-id", value);
		}
		if (mediaFormat.containsKey(MediaFormat.KEY_WIDTH)) {
			int value = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
			trackFormat.putInt("width", value);
		}
		return trackFormat;
	}

}
