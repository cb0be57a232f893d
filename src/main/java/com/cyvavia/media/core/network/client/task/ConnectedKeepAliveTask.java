package com.cyvavia.media.core.network.client.task;

import com.cyvavia.media.core.exception.ClientKeepAliveException;
import com.cyvavia.media.core.message.control.client.ClientKeepAliveRequest;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.core.network.client.NetworkClientNotifier;
import com.cyvavia.media.util.concurrent.task.runnable.RunnableTask;
import com.cyvavia.media.util.jvm.Jvm;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * The KeepAliveTask for a connected client. Subclasses decide how a keep alive
 * failure is handled.
 */
public abstract class ConnectedKeepAliveTask<T extends NetworkClient> extends
		RunnableTask {

	/**
	 * Standard Logger
	 */
	private static final Logger logger = Logger
			.getLogger(ConnectedKeepAliveTask.class.getName());

	/**
	 * Boolean indicates whether we are debugging
	 */
	protected static final boolean debugging = Jvm.isDebugging();

	/**
	 * The NetworkClient to which this task is associated
	 */
	protected final T networkClient;

	/**
	 * ConnectedKeepAliveTask constructor
	 * 
	 * @param networkClient
	 *            The NetworkClient to which this task is associated
	 */
	public ConnectedKeepAliveTask(T networkClient) {
		super(networkClient.getExecutor());
		this.networkClient = networkClient;
	}

	/**
	 * Handles a ClientKeepAliveException.
	 * 
	 * @param exception
	 *            The ClientKeepAliveException to handle
	 */
	protected abstract void handleException(ClientKeepAliveException exception);

	/**
	 * Handles an IOException.
	 * 
	 * @param exception
	 *            The IOException to handle
	 */
	protected abstract void handleException(IOException exception);

	/**
	 * Overrides com.cyvavia.media.util.concurrent.task.runnable.RunnableTask
	 * implementation
	 * 
	 * @see com.cyvavia.media.util.concurrent.task.runnable.RunnableTask#handleRun()
	 */
	@Override
	public void handleRun() {
		logger.finer("ENTRY");

		Thread thread = Thread.currentThread();
		String threadName = thread.getName();
		// The worker thread carries the task's class name while this runs, and its original name
		// is restored before exit.
		thread.setName(ConnectedKeepAliveTask.class.getSimpleName());

		if (!this.isCancelled()) {
			NetworkClientHandler handler = this.networkClient.getHandler();
			NetworkClientNotifier notifier = this.networkClient.getNotifier();
			try {
				// The check runs first, so the plain handler and notifier calls happen only when
				// it passes.
				this.keepAlive();
				handler.handleKeepAlive(this.networkClient);
				notifier.notifyKeepAlive(this.networkClient);
			} catch (ClientKeepAliveException exception) {
				handler.handleKeepAlive(this.networkClient, exception);
				notifier.notifyKeepAlive(this.networkClient, exception);
				// handleException is skipped if the task is already cancelled. Otherwise the task
				// is cancelled before handleException is called.
				if (!this.isCancelled()) {
					this.cancel();
                    this.handleException(exception);
				}
			} catch (IOException exception) {
				if (!this.isCancelled()) {
					this.cancel();
					this.handleException(exception);
				}
			}
		}

		thread.setName(threadName);
		logger.finer("EXIT");
	}

	/**
	 * Performs and verifies the keep alive protocol
	 * 
	 * @throws ClientKeepAliveException
	 *             If nothing has been read for more than twice the keep alive
	 *             time
	 * @throws IOException
	 *             If the keep alive request cannot be written
	 */
	public void keepAlive() throws ClientKeepAliveException, IOException {
		logger.finer("ENTRY");

		// Example: a getTime() of 15 gives 15000 ms and a timeout of 30000 ms since the last read.
		long millis = this.networkClient.getKeepAlive().getTime() * 1000;
		long timeoutMillis = millis * 2;

		// The time is taken before the write, so time spent writing is not counted in the elapsed
		// read time.
		long currentTimeMillis = System.currentTimeMillis();
		// No request is written once output is shut down, but the read check below still runs.
		if (!this.networkClient.isOutputShutdown()) {
			ClientKeepAliveRequest keepAliveRequest = new ClientKeepAliveRequest();
			this.networkClient.write(keepAliveRequest);
		}

		long deltaTimeMillis = currentTimeMillis
				- this.networkClient.getReadTimestampMillis();
		boolean readSinceLastCheck = this.networkClient
				.getReadSinceLastKeepAliveCheck().get();

		// Both conditions must hold. A read flagged since the previous check keeps the client
		// alive, however old the read timestamp is.
		if (deltaTimeMillis > timeoutMillis && !readSinceLastCheck) {
			if (!debugging)
			{
				logger.info("Throwing new ClientKeepAliveException. "
						+ "elapsedReadMillis: " + deltaTimeMillis);
				throw new ClientKeepAliveException();
			}
			else
				logger.warning("IGNORING KEEPALIVE TIMEOUT !!!");
		}

		// Clearing the flag means the next check needs a fresh read. A throw skips this, so the
		// flag is left as it was.
		this.networkClient.setReadSinceLastKeepAliveCheck(false);
		logger.finer("EXIT");
	}

	/*
	 * Writes the keep alive request only when the message queue is empty and
	 * nothing has been written for the given time, and fails when nothing has
	 * been read for twice that time.
	 */
	protected void keepAliveOverlyOptimized(ClientKeepAliveRequest request,
			long millis) throws ClientKeepAliveException, IOException {

		// Unlike keepAlive, this ignores the read flag and never clears it. Example: with millis
		// of 5000 it writes once the queue is empty and at least 5000 ms have passed since the
		// last write. It fails after more than 10000 ms without a read.
		long currentTimeMillis = System.currentTimeMillis();
		if (this.networkClient.getMessageQueue().isEmpty()) {
			if (currentTimeMillis
					- this.networkClient.getWriteTimestampMillis() >= millis) {
				this.networkClient.write(request);
			}
		}
		if (currentTimeMillis - this.networkClient.getReadTimestampMillis() > (2 * millis)) {
			throw new ClientKeepAliveException();
		}
	}

}
