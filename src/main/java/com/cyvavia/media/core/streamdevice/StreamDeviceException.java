package com.cyvavia.media.core.streamdevice;

/**
 * Signals that an exception of some sort has occurred while causing a StreamDevice to open, close, pause, stream, etc.
 */
public class StreamDeviceException extends Exception {

	/**
	 * Reported on attempt to open an already opened stream device.
	 */
	public static final int STREAM_DEVICE_NOT_CLOSED = 1;

	/**
	 * Reported on attempt to pause or stream a closed stream device.
	 */
	public static final int STREAM_DEVICE_NOT_OPENED = 2;

	/**
	 * Reported on attempt to pause a not streaming stream device.
	 */
	public static final int STREAM_DEVICE_NOT_STREAMING = 3;

	/**
	 * Reported on attempt to open a stream device without having permission to use the hardware
	 */
	public static final int STREAM_DEVICE_UNAUTHORIZED = 4;

	/**
	 * Reported on attempt to open a stream device when the hardware is unavailable
	 */
	public static final int STREAM_DEVICE_UNAVAILABLE = 5;
	/**
	 * Any int is stored unchanged; nothing checks it against the STREAM_DEVICE_* codes 1 to 5.
	 */
	protected final int reason;

	/**
	 * Constructs a StreamDeviceException with no detail message.
	 *
	 * @param reason One of the StreamDeviceException constants.
	 */
	public StreamDeviceException(int reason) {
		// With no detail message getMessage() returns null, so getReason() is the only category
		// information.
		super();

		this.reason = reason;
	}

	/**
	 * Constructs a StreamDeviceException with the given detail message.
	 *
	 * @param reason  One of the StreamDeviceException constants.
	 * @param message Some detail about the exception.
	 */
	public StreamDeviceException(int reason, String message) {
		super(message);

		this.reason = reason;
	}

	/**
	 * Constructs a StreamDeviceException with the given detail message and cause.
	 *
	 * @param reason  One of the StreamDeviceException constants.
	 * @param message Some detail about the exception.
	 * @param cause   The cause of the exception.
	 */
	public StreamDeviceException(int reason, String message, Throwable cause) {
		super(message, cause);

		this.reason = reason;
	}

	/**
	 * Constructs a StreamDeviceException with the given cause.
	 *
	 * @param reason One of the StreamDeviceException constants.
	 * @param cause  The cause of the exception.
	 */
	public StreamDeviceException(int reason, Throwable cause) {
		// With super(cause) the detail message becomes cause.toString() when cause is non-null.
		super(cause);

		this.reason = reason;
	}

	/**
	 * Returns in detailed account of the nature of this exception.
	 *
	 * @return The reason for this StreamDeviceException.
	 */
	public int getReason() {
		return this.reason;
	}

}
