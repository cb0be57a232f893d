package com.cyvavia.media.core.streamdevice;

import com.cyvavia.media.core.message.data.stream.StreamData;

/**
 * Handles synchronous stream device events. These events take place on the stream device thread.
 */
public class StreamDeviceHandler {

	/**
	 * Called on successfully closing a stream device.
	 */
	public void handleClose() {
	}
	
	/**
	 * Called on error closing a stream device.
	 * @param exception Exception received during the event.
	 */
	public void handleClose(Exception exception) {
	}
	
	/**
	 * Called on receiving data.
	 */
	public void handleData(StreamData data) {
	}

	/**
	 * Called on receiving error.
	 * @param exception Exception received during the event.
	 */
	public void handleData(Exception exception) {
	}

	/**
	 * Called on reaching end of file / end of stream data.
	 */
	public void handleDataEof() {
	}

	/**
	 * Called on successfully opening a stream device.
	 */
	public void handleOpen() {
	}
	
	/**
	 * Called on error opening a stream device.
	 * @param exception The exception that occurred while opening the stream device.
	 */
	public void handleOpen(Exception exception) {
	}	
	
	/**
	 * Called on successfully pausing a stream device.
	 */
	public void handlePause() {
	}
	
	/**
	 * Called on error pausing a stream device.
	 * @param exception The exception that occurred while pausing the stream device.
	 */
	public void handlePause(Exception exception) {
	}	
		
	/**
	 * Called on successfully streaming media.
	 */
	public void handleStream() {
	}

	/**
	 * Called on error starting stream of media.
	 * @param exception The exception that occurred while starting the media stream.
	 */
	public void handleStream(Exception exception) {
	}

}
