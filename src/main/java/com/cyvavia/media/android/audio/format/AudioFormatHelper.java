/*
 * Provides preset 16-bit PCM AudioFormat constants for recording and playback, and a factory that
 * turns a MediaFormat into an output AudioFormat. All of them come from one shared static
 * AudioFormat.Builder. Each chain sets encoding, sample rate and channel mask again before
 * build(), so no setting carries over from a previous chain. The builder stays a shared mutable
 * object, so concurrent calls to createAudioFormatOut use the same builder.
 */
package com.cyvavia.media.android.audio.format;

import android.media.AudioFormat;
import android.media.MediaFormat;

public class AudioFormatHelper
{
	public static final int SAMPLE_RATE_44100HZ = 44100;
	public static final int SAMPLE_RATE_48000HZ = 48000;


	/**
	 * Static fields initialize in textual order, so the builder exists before the constants below
	 * use it.
	 */
	private static final AudioFormat.Builder audioFormatBuilder = new AudioFormat.Builder();
	public static final AudioFormat PCM16BIT_44100HZ_IN_MONO = audioFormatBuilder
		.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
		.setSampleRate(SAMPLE_RATE_44100HZ)
		.setChannelMask(AudioFormat.CHANNEL_IN_MONO)
		.build();

	public static final AudioFormat PCM16BIT_44100HZ_IN_STEREO = audioFormatBuilder
		.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
		.setSampleRate(SAMPLE_RATE_44100HZ)
		.setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
		.build();

	public static final AudioFormat PCM16BIT_48000HZ_IN_MONO = audioFormatBuilder
		.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
		.setSampleRate(SAMPLE_RATE_48000HZ)
		.setChannelMask(AudioFormat.CHANNEL_IN_MONO)
		.build();

	public static final AudioFormat PCM16BIT_48000HZ_IN_STEREO = audioFormatBuilder
		.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
		.setSampleRate(SAMPLE_RATE_48000HZ)
		.setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
		.build();

	public static final AudioFormat PCM16BIT_44100HZ_OUT_MONO = audioFormatBuilder
		.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
		.setSampleRate(SAMPLE_RATE_44100HZ)
		.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
		.build();

	public static final AudioFormat PCM16BIT_44100HZ_OUT_STEREO = audioFormatBuilder
		.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
		.setSampleRate(SAMPLE_RATE_44100HZ)
		.setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
		.build();



	/**
	 * Both keys are checked first; channel counts 1, 2 and 6 map to mono, stereo and 5.1 output
	 * masks, and any other count throws IllegalArgumentException. For example, 2 channels at 44100
	 * Hz with ENCODING_PCM_16BIT give a new AudioFormat with the same settings as
	 * PCM16BIT_44100HZ_OUT_STEREO.
	 */
	public static AudioFormat createAudioFormatOut(MediaFormat mediaFormat, int encoding)
	{
		verifyMediaFormat(mediaFormat);


		int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

		int channelMask;
		switch(channelCount) {
			case 1: {
				channelMask = AudioFormat.CHANNEL_OUT_MONO;
				break;
			}
			case 2: {
				channelMask = AudioFormat.CHANNEL_OUT_STEREO;
				break;
			}
			case 6: {
				channelMask = AudioFormat.CHANNEL_OUT_5POINT1;
				break;
			}
			default: {
				throw new IllegalArgumentException("MediaFormat contains unsupported KEY_CHANNEL_COUNT: " + channelCount);
			}
		}


		// The sample rate is passed through as is; only the channel count is restricted.
		int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

		AudioFormat audioFormat = audioFormatBuilder
			.setEncoding(encoding)
			.setSampleRate(sampleRate)
			.setChannelMask(channelMask)
			.build();


		return audioFormat;
	}


	/**
	 * Fails fast with an IllegalArgumentException naming the missing key, before getInteger is
	 * called on it.
	 */
	protected static void verifyMediaFormat(MediaFormat mediaFormat)
	{
		if(mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) == false) {
			throw new IllegalArgumentException("MediaFormat does not contain KEY_CHANNEL_COUNT");
		}

		if(mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) == false) {
			throw new IllegalArgumentException("MediaFormat does not contain KEY_SAMPLE_RATE");
		}
	}
}
