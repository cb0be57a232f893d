/*
 * Builds a small set of Android MediaFormat values: AAC audio at 44100 or 48000 Hz in mono or
 * stereo, and AVC or motion-JPEG video at a size the caller gives.
 */
package com.cyvavia.media.android.format;

import android.media.MediaFormat;

/**
 * Android MediaFormat helper contains utility methods to help minimize MediaFormat integration
 * complexity and to enforce sharing a constrained set of supported codec formats.
 */
public class MediaFormatHelper {

	public static final String MIMETYPE_VIDEO_MJPEG = "video/x-motion-jpeg";
	/**
	 * Evaluates to 64000; none of these factories sets a bit rate, so callers apply it to a
	 * created format themselves.
	 */
	public static final int AUDIO_AAC_BIT_RATE_64000 = 64 * 1000;
	public static final int CHANNEL_COUNT_MONO = 1;
	public static final int CHANNEL_COUNT_STEREO = 2;

	public static MediaFormat createAudioFormatAac44100HzMono() {
		return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, CHANNEL_COUNT_MONO);
	}

	public static MediaFormat createAudioFormatAac44100HzStereo() {
		return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, CHANNEL_COUNT_STEREO);
	}

	public static MediaFormat createAudioFormatAac48000HzMono() {
		return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, CHANNEL_COUNT_MONO);
	}

	public static MediaFormat createAudioFormatAac48000HzStereo() {
		return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, CHANNEL_COUNT_STEREO);
	}

	/**
	 * Only mime type, width and height are set, and width and height are passed on unchecked.
	 */
	public static MediaFormat createVideoFormatAvc(int width, int height) {
		return MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
	}

	public static MediaFormat createVideoFormatMjpeg(int width, int height) {
		return MediaFormat.createVideoFormat(MIMETYPE_VIDEO_MJPEG, width, height);
	}

}
