package com.cyvavia.media.util.recyclebin.android;

import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.reader.ChannelMessageReader;
import com.cyvavia.media.core.message.writer.ChannelMessageWriter;
import com.cyvavia.media.core.network.client.MessageQueue;
import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.core.network.client.socketchannel.SocketChannelClient;
import com.cyvavia.media.util.nio.channels.SelectorRunnable;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Socket channel client whose public close, connect and write only queue a task on the executor
 * and return at once. The socket work and the handler and notifier callbacks run later on an
 * executor thread.
 */
public class AndroidSocketChannelClient extends SocketChannelClient {
	private static final Logger logger = Logger.getLogger(AndroidSocketChannelClient.class.getName());

	/**
	 * Initialize this AndroidSocketChannelClient with the specified parameters
	 * 
	 * @param handler
	 *            a NetworkClientHandler which handles Connecting, Writing, and
	 *            Closed events
	 * @param platformRunner
	 *            a PlatformRunner
	 * @param messageQueue
	 *            a MessageQueue
	 * @param executor
	 *            a ScheduledExecutorService
	 * @param channel
	 *            a SocketChannel
	 * @param selector
	 *            a SelectorRunnable
	 */
	public AndroidSocketChannelClient(NetworkClientHandler handler, PlatformRunner platformRunner,
			MessageQueue messageQueue,
			ScheduledExecutorService executor,
			SocketChannel channel, SelectorRunnable selector) {
		super(handler, platformRunner, messageQueue, executor, channel, selector);
	}

	/**
	 * Close this AndroidSocketChannelClient
	 */
	@Override
	public void close() {
		// Returns before the channel is closed; Closer waits, then disconnects and reports the
		// close.
		logger.finer("ENTRY");

		Runnable closer = new Closer();
		executor.execute(closer);

		logger.finer("EXIT");
	}

	/**
	 * Connect this AndroidSocketChannelClient to the specified destination
	 * 
	 * @param hostname
	 *            a String containing the destination hostname or ip
	 * @param port
	 *            an integer containing the destination port
	 * @param timeout
	 *            an integer containing the timeout
	 * @param platform
	 *            a PlatformType
	 */
	@Override
	public void connect(String hostname, int port, int timeout, PlatformType platform) {
		logger.finer("ENTRY");

		// The connect attempt and any failure report happen on the executor, not on the caller's
		// thread.
		Runnable connector = new Connector(hostname, port, timeout, platform);
		executor.execute(connector);

		logger.finer("EXIT");
	}

	/**
	 * Write the specified Message to the socket channel
	 * 
	 * @param message
	 *            the Message to write
	 */
	@Override
	public void write(Message message) {
		logger.finer("ENTRY");

		// Each message becomes its own task, so whether writes keep their call order depends on
		// the executor running tasks one at a time.
		Runnable writer = new Writer(message);
		executor.execute(writer);

		logger.finer("EXIT");
	}
	
	/**
	 * Disconnectors disconnect
	 */
	class Disconnector implements Runnable {

		private final Logger logger = Logger.getLogger(Disconnector.class.getName());

		/**
		 * Disconnect
		 */
		@Override
		public void run() {
			logger.finer("ENTRY");

			try {
				// A null channel is skipped. An IOException on close is only logged, so a
				// disconnect never throws to its caller.
				if (channel != null) {
					channel.close();
				}
			} catch (IOException ioe) {
				logger.log(Level.SEVERE, null, ioe);
			}

			logger.finer("EXIT");
		}
	}

	/**
	 * Connectors connect
	 */
	class Connector implements Runnable {

		private final Logger logger = Logger.getLogger(Connector.class.getName());
		private final String hostname;
		private final int port;
		private final PlatformType platformType;
		private final int timeout;

		/**
		 * Initialize this Connector with the specified parameters
		 * 
		 * @param hostname
		 *            a String containing the hostname or ip
		 * @param port
		 *            an integer containing the port
		 * @param timeout
		 *            an integer containing the timeout
		 * @param platformType
		 *            a PlatformType
		 */
		public Connector(String hostname, int port, int timeout, PlatformType platformType) {
			this.hostname = hostname;
			this.port = port;
			this.platformType = platformType;
			this.timeout = timeout;
		}

		/**
		 * Connect
		 */
		@Override
		public void run() {
			logger.finer("ENTRY");
			// Renames the executor thread that runs this task; on a pooled thread the name stays
			// after the task ends.
			Thread.currentThread().setName(Connector.class.getSimpleName());

			NetworkClientHandler handler = getHandler();
			Runnable disconnect = new Disconnector();

			try {
				// Closes any earlier channel first so a reconnect does not leave the old socket
				// open.
				disconnect.run();

				// Each attempt gets a fresh non-blocking channel. The reader and writer are
				// rebuilt around it and the queue is cleared, so nothing queued for the old
				// connection is sent on the new one.
				channel = SocketChannel.open();
				channel.configureBlocking(false);

				messageQueue.clear();
				reader = new ChannelMessageReader(channel, readSinceLastKeepAliveCheck);
				writer = new ChannelMessageWriter(channel);

				// The superclass connect runs with the fresh channel; only IOException is handled
				// here.
				AndroidSocketChannelClient.super.connect(hostname, port, timeout, platformType);

			} catch (IOException ioe) {
				// On failure the half-open channel is closed before the handler and then the
				// notifier hear of the error.
				disconnect.run();

				handler.handleConnecting(AndroidSocketChannelClient.this, ioe);
				notifier.notifyConnecting(AndroidSocketChannelClient.this, ioe);
			}

			logger.finer("EXIT");
		}
	}

	/**
	 * Reconnectors reconnect
	 */
	class Reconnector implements Runnable {

		private final Logger logger = Logger.getLogger(Reconnector.class.getName());

		/**
		 * Reconnect
		 */
		@Override
		public void run() {
			logger.finer("ENTRY");
			Thread.currentThread().setName(Reconnector.class.getSimpleName());

			Thread currentThread = Thread.currentThread();
			// The keep-alive time is multiplied by 1000 for milliseconds, so a value of 30 sleeps
			// 30000 ms before the check.
			long sleepMillis = getKeepAlive().getTime() * 1000L;

			try {
				Thread.sleep(sleepMillis);
				// Reconnects only when no connect is pending and none is made, reusing the last
				// remote address, platform type and timeout. The Connector runs inline on this
				// thread.
				if (!channel.isConnectionPending() && !channel.isConnected()) {
					InetSocketAddress remoteAddress = getRemoteAddress();
					String hostname = remoteAddress.getHostName();
					int port = remoteAddress.getPort();
					PlatformType platformType = getPlatformType();
					int timeout = getConnectTimeout();
					Runnable connect = new Connector(hostname, port, timeout, platformType);
					connect.run();
				}

			} catch (InterruptedException ie) {
				// Restores the interrupt flag for the executor; no reconnect is tried.
				currentThread.interrupt();
			}

			logger.finer("EXIT");
		}
	}

	/**
	 * Writers write the specified Message
	 */
	class Writer implements Runnable {

		private final Logger logger = Logger.getLogger(Writer.class.getName());
		private final Message message;

		/**
		 * Initialize this Writer with the specified Message
		 * 
		 * @param message
		 *            a Message to write
		 */
		public Writer(Message message) {
			this.message = message;
		}

		/**
		 * Write
		 */
		@Override
		public void run() {
			logger.finer("ENTRY");
			Thread.currentThread().setName(Writer.class.getSimpleName());

			NetworkClientHandler handler = getHandler();

			try {
				AndroidSocketChannelClient.super.write(message);

			} catch (IOException ioe) {
				// The channel is closed before the callbacks, so the handler sees the client
				// already disconnected.
				Runnable disconnect = new Disconnector();
				disconnect.run();
				handler.handleWrite(AndroidSocketChannelClient.this, message, ioe);
				notifier.notifyWrite(AndroidSocketChannelClient.this, message, ioe);
			}

			logger.finer("EXIT");
		}
	}
	
	/**
	 * Closers close
	 */
	class Closer implements Runnable {

		private final Logger logger = Logger.getLogger(Closer.class.getName());

		/**
		 * Close
		 */
		@Override
		public void run() {
			logger.finer("ENTRY");
			Thread.currentThread().setName(Closer.class.getSimpleName());

			// With latencyMillis at 150 the disconnect comes 300 ms after close is called.
			try {
				/* Wait twice the latency before disconnecting */
				Thread.sleep(latencyMillis.get() * 2L);

			} catch (InterruptedException ie) {
				// An interrupt only ends the wait early; disconnect and the closed callbacks still
				// run.
				logger.log(Level.SEVERE, null, ie);
			}

			Runnable disconnect = new Disconnector();
			disconnect.run();

			NetworkClientHandler handler = getHandler();
			// Fires even when the channel was null or closing it failed.
			handler.handleClosed(AndroidSocketChannelClient.this);
			notifier.notifyClosed(AndroidSocketChannelClient.this);

			logger.finer("EXIT");
		}
	}
}
