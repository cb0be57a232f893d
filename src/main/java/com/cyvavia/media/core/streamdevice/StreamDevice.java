package com.cyvavia.media.core.streamdevice;

import com.cyvavia.media.core.pojo.stream.Stream;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Represents an real or virtual audio or video device producing audio or video stream data.
 */
public abstract class StreamDevice {

	/**
	 * Holds Stream.INVALID_ID until an id comes through the two-argument constructor or
	 * setStreamId.
	 */
	protected final AtomicLong atomicStreamId = new AtomicLong(Stream.INVALID_ID);
	/**
	 * A copy-on-write set: a listener added twice is kept once, and adding or removing during a
	 * notification does not disturb the loop in progress.
	 */
	protected final Set<StreamDeviceListener> listeners = new CopyOnWriteArraySet<>();
	protected final StreamDeviceNotifier notifier;
	/**
	 * Every device starts CLOSED, the only state open() accepts.
	 */
	protected final AtomicReference<StreamDeviceState> atomicState =
		new AtomicReference<>(StreamDeviceState.CLOSED);
	/**
	 * Handler for synchronous stream device events.
	 */
	protected StreamDeviceHandler handler  = new StreamDeviceHandler();

	/**
	 * Hands the notifier this device's own listener set, so listeners added later reach the
	 * notifier without another call; notifier must not be null.
	 */
	protected StreamDevice(StreamDeviceNotifier notifier) {
		this.notifier = notifier;
		this.notifier.setListeners(this.listeners);
	}

	protected StreamDevice(StreamDeviceNotifier notifier,
	                       long streamId) {
		// Chains to the one-argument constructor first, so listeners are wired before the stream
		// id is stored.
		this(notifier);

		this.atomicStreamId.set(streamId);
	}

	private void verifyIsClosed() throws StreamDeviceException {
		if (!isClosed()) throw new StreamDeviceException(StreamDeviceException.STREAM_DEVICE_NOT_CLOSED);
	}

	/**
	 * PAUSED is accepted alongside OPENED so stream() can resume a paused device.
	 */
	private void verifyIsOpenedOrIsPaused() throws StreamDeviceException {
		if (!isOpened() && !isPaused()) throw new StreamDeviceException(StreamDeviceException.STREAM_DEVICE_NOT_OPENED);
	}

	private void verifyIsStreaming() throws StreamDeviceException {
		if (!isStreaming()) throw new StreamDeviceException(StreamDeviceException.STREAM_DEVICE_NOT_STREAMING);
	}

	/**
	 * Adds a StreamDeviceListener for asynchronous stream device events.
	 *
	 * @param listener StreamDeviceListener for asynchronous stream device events.
	 */
	public boolean addListener(StreamDeviceListener listener) {
		return listeners.add(listener);
	}

	/**
	 * Closes the stream device.
	 * Sets the stream device state to StreamDeviceState.CLOSING.
	 */
	protected void close() {
		// No state check: close() moves any state, even CLOSED, to CLOSING.
		setState(StreamDeviceState.CLOSING);
	}

	/**
	 * Returns the handler for synchronous stream device events.
	 *
	 * @return Returns the handler for synchronous stream device events.
	 */
	public StreamDeviceHandler getHandler() {
		return handler;
	}

	public StreamDeviceNotifier getNotifier() {
		return notifier;
	}

	/**
	 * Returns the current stream device state
	 *
	 * @return Returns the current stream device state.
	 */
	public StreamDeviceState getState() {
		return atomicState.get();
	}

	public long getStreamId() {
		return atomicStreamId.get();
	}

	/**
	 * Returns true if and only if the stream device state is StreamDeviceState.CLOSED.
	 *
	 * @return True if and only if the stream device state is StreamDeviceState.CLOSED; false otherwise.
	 */
	public boolean isClosed() {
		return (this.getState() == StreamDeviceState.CLOSED);
	}

	/**
	 * Returns true if and only if the stream device state is {@link StreamDeviceState#CLOSING}.
	 *
	 * @return True if and only if the stream device state is {@link StreamDeviceState#CLOSING}; false otherwise.
	 */
	public boolean isClosing() {
		return (this.getState() == StreamDeviceState.CLOSING);
	}

	/**
	 * Returns true if and only if the stream device state is StreamDeviceState.DISCONNECTED.
	 *
	 * @return True if and only if the stream device state is StreamDeviceState.DISCONNECTED; false otherwise.
	 */
	public boolean isDisconnected() {
		return (this.getState() == StreamDeviceState.DISCONNECTED);
	}

	/**
	 * Returns true if and only if the stream device state is StreamDeviceState.OPENED.
	 *
	 * @return True if and only if the stream device state is StreamDeviceState.OPENED; false otherwise.
	 */
	public boolean isOpened() {
		return (this.getState() == StreamDeviceState.OPENED);
	}

	/**
	 * Returns true if and only if the stream device state is {@link StreamDeviceState#OPENING}.
	 *
	 * @return True if and only if the stream device state is {@link StreamDeviceState#OPENING}; false otherwise.
	 */
	public boolean isOpening() {
		return (this.getState() == StreamDeviceState.OPENING);
	}

	/**
	 * Returns true if and only if the stream device state is StreamDeviceState.PAUSED.
	 *
	 * @return True if and only if the stream device state is StreamDeviceState.PAUSED; false otherwise.
	 */
	public boolean isPaused() {
		return (this.getState() == StreamDeviceState.PAUSED);
	}

	/**
	 * Returns true if and only if the stream device state is {@link StreamDeviceState#PAUSING}.
	 *
	 * @return True if and only if the stream device state is {@link StreamDeviceState#PAUSING}; false otherwise.
	 */
	public boolean isPausing() {
		return (this.getState() == StreamDeviceState.PAUSING);
	}

	/**
	 * Returns true if and only if the stream device state is StreamDeviceState.STREAMING.
	 *
	 * @return True if and only if the stream device state is StreamDeviceState.STREAMING; false otherwise.
	 */
	public boolean isStreaming() {
		return (this.getState() == StreamDeviceState.STREAMING);
	}

	/**
	 * Opens the stream device.
	 * Sets the stream device state to StreamDeviceState.OPENING.
	 *
	 * @throws StreamDeviceException If the service is not in StreamDeviceState.CLOSED state
	 */
	protected void open() throws StreamDeviceException {
		// Leaves the device in OPENING, not OPENED, so stream() still throws until something sets
		// OPENED.
		this.verifyIsClosed();

		this.setState(StreamDeviceState.OPENING);
	}

	/**
	 * Pauses the stream device.
	 * Sets the stream device state to StreamDeviceState.PAUSING.
	 *
	 * @throws StreamDeviceException If the service is not in StreamDeviceState.STREAMING state
	 */
	protected void pause() throws StreamDeviceException {
		// Leaves the device in PAUSING, which stream() rejects until the state reaches PAUSED.
		this.verifyIsStreaming();

		this.setState(StreamDeviceState.PAUSING);
	}

	/**
	 * Removes a StreamDeviceListener that is receiving asynchronous stream device events.
	 *
	 * @param listener StreamDeviceListener receiving asynchronous stream device events.
	 */
	public boolean removeListener(StreamDeviceListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * Sets the handler for synchronous stream device events.
	 *
	 * @param handler Handler for synchronous stream device events.
	 */
	public void setHandler(StreamDeviceHandler handler) {
		// Replaces the default no-op handler; null is stored as given.
		this.handler = handler;
	}

	/**
	 * Sets the current stream device state.
	 */
	public void setState(StreamDeviceState state) {
		// Sets the state with no transition check, bypassing the rules enforced by open, pause and
		// stream.
		atomicState.set(state);
	}

	public void setStreamId(long streamId) {
		atomicStreamId.set(streamId);
	}

	/**
	 * Starts streaming media from the stream device.
	 * Sets the stream device state to StreamDeviceState.STREAMING.
	 *
	 * @throws StreamDeviceException If the service is not in StreamDeviceState.OPENED or StreamDeviceState.PAUSED state
	 */
	protected void stream() throws StreamDeviceException {
		this.verifyIsOpenedOrIsPaused();

		this.setState(StreamDeviceState.STREAMING);
	}
}
