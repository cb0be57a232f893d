/*
 * Abstract base for one network connection, leaving connect, accept, close, write and the state
 * predicates to subclasses. Most mutable state sits in atomics so reader, writer and scheduled
 * threads can share it without locks. Listeners live in one set that is also handed to the
 * notifier, so registrations take effect for the next notification. The verifyIs methods turn each
 * state predicate into an IllegalStateException for callers that need a given state.
 */
package com.cyvavia.media.core.network.client;

import com.cyvavia.media.core.api.KeepAlive;
import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

public abstract class NetworkClient implements Closeable {

	private static final Logger logger = Logger.getLogger( NetworkClient.class.getName() );

	/**
	 * 30 seconds in milliseconds: 30 * 1000 = 30000.
	 */
	public static final int DEFAULT_CONNECT_TIMEOUT = 30 * 1000;
	/**
	 * The value java.io streams return from read at end of stream.
	 */
	public static final int EOF = -1;

	/**
	 * A plain int, unlike the atomic fields; it starts at DEFAULT_CONNECT_TIMEOUT and changes only
	 * through setConnectTimeout.
	 */
	protected int connectTimeout;

	protected AtomicReference<KeepAlive> atomicKeepAlive;
	/**
	 * Stays 0 until setLatencyMillis is called.
	 */
	protected final AtomicLong latencyMillis;
	protected final NetworkClientNotifier notifier;
	/**
	 * A CopyOnWriteArraySet, so listeners can be added or removed while a notification loop runs,
	 * and adding the same listener twice leaves one entry.
	 */
	protected final Set<NetworkClientListener> listeners;
	protected final MessageQueue messageQueue;
	protected final NetworkClientHandler handler;
	protected final PlatformRunner platformRunner;
	protected final ScheduledExecutorService executor;

	protected final AtomicReference<PlatformType> atomicPlatformType;

	/**
	 * Holds 0 until the first setReadTimestampMillis call.
	 */
	protected AtomicLong readTimestampMillis;
	protected final Reconnect reconnect;

	protected AtomicReference<InetSocketAddress> atomicRemoteAddress;

	/**
	 * Holds 0 until the first setWriteTimestampMillis call.
	 */
	protected AtomicLong writeTimestampMillis;

	/**
	 * Starts true, so the first check sees the connection as having read.
	 */
	protected AtomicBoolean readSinceLastKeepAliveCheck;
	
	public NetworkClient(
		NetworkClientHandler handler, 
		PlatformRunner platformRunner,
		MessageQueue messageQueue,
		ScheduledExecutorService executor)
	{

		this.connectTimeout = DEFAULT_CONNECT_TIMEOUT;

		this.atomicKeepAlive = new AtomicReference<>(new KeepAlive());
		this.latencyMillis = new AtomicLong(0);
		this.listeners = new CopyOnWriteArraySet<>();
		this.atomicPlatformType = new AtomicReference<>(PlatformType.UNDEFINED);
		this.readTimestampMillis = new AtomicLong(0);
		// Delays from 0 to 30 seconds in 5-second steps: 0, 5, 10, 15, 20, 25, 30, then 30 again.
		this.reconnect = Reconnect.newReconnect(0, 30, 5, TimeUnit.SECONDS);
		this.atomicRemoteAddress = new AtomicReference<>();
		this.writeTimestampMillis = new AtomicLong(0);
		this.readSinceLastKeepAliveCheck = new AtomicBoolean(true);

		this.handler = handler;
		this.platformRunner = platformRunner;
		this.messageQueue = messageQueue;
		this.executor = executor;
		// The notifier gets this same listener set, not a copy.
		this.notifier = new NetworkClientNotifier(platformRunner, listeners);
	}

	public abstract void accept() throws IOException;

	public boolean addListener(NetworkClientListener networkClientListener) {
		return listeners.add(networkClientListener);
	}

	@Override
	public abstract void close() throws IOException;

	/**
	 * The only connect that subclasses implement; the other overloads delegate here.
	 */
	public abstract void connect(String host, int port, int connectTimeout, PlatformType platformType)
			throws IOException;

	/**
	 * Passes DEFAULT_CONNECT_TIMEOUT, not the value stored by setConnectTimeout.
	 */
	public void connect(String host, int port, PlatformType platformType) throws IOException {
		connect(host, port, DEFAULT_CONNECT_TIMEOUT, platformType);
	}

	/**
	 * URI.getPort returns -1 when the URI has no port, and that -1 is passed on unchanged.
	 */
	public void connect(URI remoteServiceUri, int connectTimeout, PlatformType platformType) throws IOException {
		connect(remoteServiceUri.getHost(), remoteServiceUri.getPort(), connectTimeout, platformType);
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public ScheduledExecutorService getExecutor() {
		return executor;
	}

	public NetworkClientHandler getHandler() {
		return handler;
	}

	public KeepAlive getKeepAlive() {
		return atomicKeepAlive.get();
	}

	public long getLatencyMillis() {
		return latencyMillis.get();
	}

	/**
	 * Returns the live set, so changes through it also reach the notifier.
	 */
	public Set<NetworkClientListener> getListeners() {
		return listeners;
	}

	public MessageQueue getMessageQueue() {
		return messageQueue;
	}

	public NetworkClientNotifier getNotifier() {
		return notifier;
	}

	public PlatformRunner getPlatformRunner() {
		return platformRunner;
	}

	public PlatformType getPlatformType() {
		return atomicPlatformType.get();
	}

	/**
	 * Returns the AtomicBoolean itself so callers can read and reset it atomically, for example
	 * with getAndSet.
	 */
	public AtomicBoolean getReadSinceLastKeepAliveCheck() {
		return readSinceLastKeepAliveCheck;
	}

	public long getReadTimestampMillis() {
		return readTimestampMillis.get();
	}

	public Reconnect getReconnect() {
		return reconnect;
	}

	public InetSocketAddress getRemoteAddress() {
		return atomicRemoteAddress.get();
	}

	public long getWriteTimestampMillis() {
		return writeTimestampMillis.get();
	}

	public abstract boolean isAccepted();

	public abstract boolean isClosed();

	public abstract boolean isClosing();

	public abstract boolean isConnected();

	public abstract boolean isConnecting();

	public abstract boolean isInputShutdown();

	public abstract boolean isOutputShutdown();

	public abstract boolean isReconnecting();

	public boolean removeListener(NetworkClientListener networkClientListener) {
		return listeners.remove(networkClientListener);
	}

	public void removeListeners() {
		listeners.clear();
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setKeepAlive(KeepAlive keepAlive) {
		atomicKeepAlive.set(keepAlive);
	}

	public void setLatencyMillis(long latencyMillis) {
		this.latencyMillis.set(latencyMillis);
	}

	public void setPlatformType(PlatformType platformType) {
		atomicPlatformType.set(platformType);
	}

	public void setReadSinceLastKeepAliveCheck(boolean readSinceLastKeepAliveCheck) {
		this.readSinceLastKeepAliveCheck.set(readSinceLastKeepAliveCheck);
	}
	
	/**
	 * Uses wall-clock time, so the value follows system clock changes.
	 */
	public void setReadTimestampMillis() {
		setReadTimestampMillis(System.currentTimeMillis());
	}

	public void setReadTimestampMillis(long timestamp) {
		readTimestampMillis.set(timestamp);
	}

	public void setRemoteAddress(InetSocketAddress remoteAddress) {
		atomicRemoteAddress.set(remoteAddress);
	}
	
	public void setWriteTimestampMillis() {
		setWriteTimestampMillis(System.currentTimeMillis());
	}

	public void setWriteTimestampMillis(long timestamp) {
		writeTimestampMillis.set(timestamp);
	}

	/**
	 * Shuts down only the executor: already submitted tasks still run, new ones are rejected, and
	 * the connection stays open.
	 */
	public void shutdown() {
		executor.shutdown();
	}

	public abstract void shutdownInput() throws IOException;

	public abstract void shutdownOutput() throws IOException;

	/**
	 * Always throws; the message names the state the caller required.
	 */
	protected void throwIllegalStateException(String intendedState) {
		throw new IllegalStateException("intended state: " + intendedState);
	}

	/**
	 * Like each verifyIs method, throws IllegalStateException when the predicate is false and
	 * otherwise returns.
	 */
	public void verifyIsAccepted() {
		if (!isAccepted()) {
			throwIllegalStateException("Accepted");
		}
	}

	public void verifyIsClosed() {
		if (!isClosed()) {
			throwIllegalStateException("Closed");
		}
	}

	public void verifyIsClosing() {
		if (!isClosing()) {
			throwIllegalStateException("Closing");
		}
	}

	public void verifyIsConnected() {
		if (!isConnected()) {
			throwIllegalStateException("Connected");
		}
	}

	public void verifyIsConnecting() {
		if (!isConnecting()) {
			throwIllegalStateException("Connecting");
		}
	}

	public void verifyIsReconnecting() {
		if (!isReconnecting()) {
			throwIllegalStateException("Reconnecting");
		}
	}

	public abstract void write(Message message) throws IOException;
}
