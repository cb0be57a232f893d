package com.cyvavia.media.core.streamdevice;

import com.cyvavia.media.core.message.data.stream.StreamData;

/**
 * Listens to asynchronous stream device events.
 * These events take place on another thread not the stream device thread to prevent blocking.
 */
public class StreamDeviceListener {

	/**
	 * Called on successfully closing a stream device.
	 */
	public void onClose() {
	}

	/**
	 * Called on error closing a stream device.
	 * @param exception Exception received during the event.
	 */
	public void onClose(Exception exception) {
	}

	/**
	 * Called on receiving data.
	 */
	public void onData(StreamData data) {
	}

	/**
	 * Called on receiving error.
	 * @param exception Exception received during the event.
	 */
	public void onData(Exception exception) {
	}

	/**
	 * Called on reaching end of file / end of stream data.
	 */
	public void onDataEof() {
	}

	/**
	 * Called on successfully opening a stream device.
	 */
	public void onOpen() {
	}

	/**
	 * Called on error opening a stream device.
	 *
	 * @param exception The exception that occurred while opening the stream device.
	 */
	public void onOpen(Exception exception) {
	}

	/**
	 * Called on successfully pausing a stream device.
	 */
	public void onPause() {
	}

	/**
	 * Called on error pausing a stream device.
	 *
	 * @param exception The exception that occurred while pausing the stream device.
	 */
	public void onPause(Exception exception) {
	}
	
	/**
	 * Called on successfully streaming media.
	 */
	public void onStream() {
	}

	/**
	 * Called on error starting stream of media.
	 *
	 * @param exception The exception that occurred while starting the media stream.
	 */
	public void onStream(Exception exception) {
	}

}
