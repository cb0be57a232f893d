/*
 * Wraps one AudioRecord, turns on noise suppression and echo cancellation where the device offers
 * them, and reports each lifecycle step and read result to a Callback. The constructor sizes the
 * record's buffer at three times the platform minimum and exposes that minimum as the read chunk
 * size. isAudioSourceAvailable probes a source with a throwaway record before a real one is built.
 * The expected order is construct, start(), read() repeatedly, stop(), then release(); start,
 * stop, read and release each call the matching callback after the AudioRecord call returns.
 * pause() and resume() only flip the status field, which read() does not consult.
 */
package com.cyvavia.media.android.audio.input;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class AudioInput
{
	private static final Logger logger = Logger.getLogger(AudioInput.class.getName());

	/**
	 * Maps the negative codes AudioRecord.read returns to text; any code not listed gets a generic
	 * message.
	 */
	public static String convertAudioRecordReadErrorToString(int error)
	{
		switch(error) {
			case AudioRecord.ERROR_BAD_VALUE: {
				return "ERROR_BAD_VALUE - AudioRecord parameters don't resolve to valid data and indexes";
			}
			case AudioRecord.ERROR_INVALID_OPERATION: {
				return "ERROR_INVALID_OPERATION - AudioRecord isn't properly initialized";
			}
			case AudioRecord.ERROR_DEAD_OBJECT: {
				return "ERROR_DEAD_OBJECT - AudioRecord is not valid anymore and needs to be recreated";
			}
			default: {
				return "ERROR - AudioRecord error";
			}
		}
	}


	/**
	 * Returns true only if the probe record initializes and actually enters RECORDSTATE_RECORDING;
	 * the finally releases it on every path, including the early false return.
	 */
	@SuppressLint("MissingPermission")
	public static boolean isAudioSourceAvailable(int audioSource, AudioFormat audioFormat)
	{
		int sampleRateInHz = audioFormat.getSampleRate();
		int channelConfig = audioFormat.getChannelMask();
		int audioFormatEncoding = audioFormat.getEncoding();

		// getMinBufferSize returns a negative error code for unsupported settings, and tripling
		// keeps it negative.
		int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormatEncoding) * 3;

		AudioRecord tempAudioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormatEncoding, bufferSizeInBytes);
		try {
			if(tempAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				return false;
			}
			tempAudioRecord.startRecording();
			boolean available = tempAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
			tempAudioRecord.stop();
			return available;
		} finally {
			tempAudioRecord.release();
		}
	}




	//============================================================================================================

	protected final AudioRecord audioRecord;


	/**
	 * The platform minimum buffer size, meant as the chunk size to pass to read().
	 */
	protected final int readBufferSizeInBytes;

	public int getReadBufferSizeInBytes()
	{
		return readBufferSizeInBytes;
	}


	/**
	 * Three times the read size; for example, a minimum of 3528 bytes gives a 10584-byte record
	 * buffer.
	 */
	protected final int bufferSizeInBytes;

	public int getBufferSizeInBytes()
	{
		return bufferSizeInBytes;
	}


	/**
	 * Both stay null when the platform cannot create the effect; release() checks for null before
	 * releasing them.
	 */
	protected NoiseSuppressor noiseSuppressor = null;
	protected AcousticEchoCanceler echoCanceler = null;



	//============================================================================================================

	public static class Callback
	{
		/**
		 * Called when the AudioRecord is started.
		 *
		 * @param audioInput The AudioInput.
		 */
		public void onStarted(AudioInput audioInput)
		{

		}

		/**
		 * Called when the AudioRecord is stopped.
		 *
		 * @param audioInput The AudioInput.
		 */
		public void onStopped(AudioInput audioInput)
		{

		}

		/**
		 * Called when the AudioRecord is released.
		 *
		 * @param audioInput The AudioInput.
		 */
		public void onReleased(AudioInput audioInput)
		{

		}


		/**
		 * bytesRecorded is the non-negative count from AudioRecord.read, and byteBuffer is the
		 * same buffer the caller passed to read().
		 */
		public void onRead(AudioInput audioInput, ByteBuffer byteBuffer, int bytesRecorded)
		{

		}

		/**
		 * Called when the AudioRecord has an error during read.
		 *
		 * @param audioInput The AudioInput.
		 */
		public void onError(AudioInput audioInput, int error)
		{

		}
	}


	protected final Callback callback;

	public Callback getCallback()
	{
		return callback;
	}



	//============================================================================================================

	public enum Status
	{
		MUTED,
		UNMUTED
	}

	/**
	 * Starts UNMUTED; only pause() and resume() change it.
	 */
	protected Status status = Status.UNMUTED;

	public Status getStatus() {return status;}

	public void pause() {status = Status.MUTED;}

	public void resume() {status = Status.UNMUTED;}




	@SuppressLint("MissingPermission")
	public AudioInput(
			int audioSource,
			AudioFormat audioFormat,
			Callback callback)
	{
		int sampleRateInHz = audioFormat.getSampleRate();
		int channelConfig = audioFormat.getChannelMask();
		int audioFormatEncoding = audioFormat.getEncoding();


		readBufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormatEncoding);
		bufferSizeInBytes = readBufferSizeInBytes * 3;

		audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormatEncoding, bufferSizeInBytes);

		// Only logs; construction still completes, so an uninitialized record shows up only here
		// and in later AudioRecord calls.
		if(audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			logger.severe("Error setting up AudioRecord. Did you call isAudioSourceAvailable() to check first?");
		}



		// Dereferenced only when isAvailable() is true, since create gives no usable effect on
		// devices without one.
		noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
		logger.info("NoiseSuppressor.isAvailable() = " + NoiseSuppressor.isAvailable());
		if(NoiseSuppressor.isAvailable()) {
			if(noiseSuppressor.getEnabled() == false) {
				logger.info("NoiseSuppressor is available,  but not enabled by default.  Enabling now.");
				noiseSuppressor.setEnabled(true);
			}
		}

		echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
		AcousticEchoCanceler.queryEffects();
		logger.info("AcousticEchoCanceler.isAvailable() = " + AcousticEchoCanceler.isAvailable());
		if(AcousticEchoCanceler.isAvailable()) {
			if(echoCanceler.getEnabled() == false) {
				logger.info("AcousticEchoCanceler is available,  but not enabled by default.  Enabling now.");
				echoCanceler.setEnabled(true);
			}
		}

		// Assigned last; no callback method runs during construction.
		this.callback = callback;
	}

	public int getRecordingState()
	{
		return audioRecord.getRecordingState();
	}

	@SuppressLint("MissingPermission")
	public void start()
	{
		audioRecord.startRecording();
		// Only logs; onStarted still fires even when recording did not begin.
		if(audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
			logger.info("audioRecord.start() called, but AudioRecord.State is still RECORDSTATE_STOPPED. This should not happen if isAudioSourceAvailable() returned true.");
		}
		callback.onStarted(this);
	}


	public void stop()
	{
		audioRecord.stop();
		callback.onStopped(this);
	}

	/**
	 * Negative results go to onError and everything else, including 0, goes to onRead; the result
	 * is returned unchanged either way. AudioRecord's ByteBuffer read expects a direct buffer.
	 */
	public int read(ByteBuffer byteBuffer, int sizeInBytes)
	{
		int result = audioRecord.read(byteBuffer, sizeInBytes);
		if(result < 0) {
			callback.onError(this, result);
		} else {
			callback.onRead(this, byteBuffer, result);
		}
		return result;
	}



	/**
	 * The effects are released before the record whose session they attach to, and onReleased is
	 * called last.
	 */
	public void release()
	{
		if(noiseSuppressor != null) {
			noiseSuppressor.release();
		}

		if(echoCanceler != null) {
			echoCanceler.release();
		}

		audioRecord.release();
		callback.onReleased(this);
	}
}
