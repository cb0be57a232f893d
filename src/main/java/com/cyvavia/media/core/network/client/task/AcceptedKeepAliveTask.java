package com.cyvavia.media.core.network.client.task;

import com.cyvavia.media.core.exception.ClientKeepAliveException;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.core.network.client.NetworkClientNotifier;
import com.cyvavia.media.util.concurrent.task.runnable.RunnableTask;
import com.cyvavia.media.util.jvm.Jvm;

import java.util.logging.Logger;

/**
 * The KeepAliveTask for an accepted client. Subclasses decide how a keep alive
 * failure is handled.
 */
public abstract class AcceptedKeepAliveTask<T extends NetworkClient> extends
		RunnableTask {

	/**
	 * Standard Logger
	 */
	private static final Logger logger = Logger
			.getLogger(AcceptedKeepAliveTask.class.getName());

	/**
	 * Boolean indicates whether we are debugging
	 */
	protected static final boolean debugging = Jvm.isDebugging();

	/**
	 * The NetworkClient to which this task is associated
	 */
	protected final T networkClient;

	/**
	 * AcceptedKeepAliveTask constructor
	 * 
	 * @param networkClient
	 *            The NetworkClient to which this task is associated
	 */
	public AcceptedKeepAliveTask(T networkClient) {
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
		thread.setName(AcceptedKeepAliveTask.class.getSimpleName());

		if (!this.isCancelled()) {
			NetworkClientHandler handler = this.networkClient.getHandler();
			NetworkClientNotifier notifier = this.networkClient.getNotifier();
			// The handler and notifier hear of the keep alive before the read check runs. So a run
			// whose check fails reports both the plain and the failed keep alive.
			try {
				handler.handleKeepAlive(this.networkClient);
				notifier.notifyKeepAlive(this.networkClient);
				this.keepAlive();
			} catch (ClientKeepAliveException exception) {
				handler.handleKeepAlive(this.networkClient, exception);
				notifier.notifyKeepAlive(this.networkClient, exception);
				this.handleException(exception);
			}
		}

		thread.setName(threadName);
		logger.finer("EXIT");
	}

	/**
	 * Checks that the networkClient has performed a read operation since the
	 * last keep alive task executed
	 * 
	 * @throws ClientKeepAliveException
	 *             If no read operation has occurred
	 */
	protected void keepAlive() throws ClientKeepAliveException {
		logger.finer("ENTRY");

		long currentTimeMillis = System.currentTimeMillis();

		// Example: a getTime() of 30 gives 30000 ms, so a failure needs more than 60000 ms since
		// the last read.
		long millis = this.networkClient.getKeepAlive().getTime() * 1000;
		long timeoutMillis = millis * 2;

		long deltaTimeMillis = currentTimeMillis
				- this.networkClient.getReadTimestampMillis();
		boolean readSinceLastCheck = this.networkClient
				.getReadSinceLastKeepAliveCheck().get();

		// Both conditions must hold. Any read flagged since the previous check keeps the client
		// alive, however old the read timestamp is.
		if (deltaTimeMillis > timeoutMillis && !readSinceLastCheck) {
			// When debugging is set, the timeout is not thrown and the check passes.
			if (!debugging) {
				logger.info("Throwing new ClientKeepAliveException elapsedReadMillis: "
						+ deltaTimeMillis);
				throw new ClientKeepAliveException();
			}
		}

		// Clearing the flag means the next check needs a fresh read. A throw skips this, so the
		// flag is left as it was.
		this.networkClient.setReadSinceLastKeepAliveCheck(false);
		logger.finer("EXIT");
	}

}
