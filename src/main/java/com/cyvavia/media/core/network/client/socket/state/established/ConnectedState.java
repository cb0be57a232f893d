/*
 * Runs an established socket connection with three tasks: a read task and a write task started on
 * each action, and a keep-alive task scheduled at half the keep-alive time and then every full
 * time. All of them share atomicStatus. Whichever sees an error or a server shutdown notice first
 * moves the status from ESTABLISHED to RECONNECTING and cancels the others, while close and a
 * written close request move it to CLOSING. When the read and write tasks end, each passes through
 * a gate built for two parties. The gate's action runs handleExit, which either finishes closing
 * or enters the reconnecting state, depending on the status at that point.
 */
package com.cyvavia.media.core.network.client.socket.state.established;

import com.cyvavia.media.core.api.ApplicationType;
import com.cyvavia.media.core.api.KeepAlive;
import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.exception.ClientKeepAliveException;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageHandler;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.client.ClientCloseRequest;
import com.cyvavia.media.core.message.control.client.ClientCloseResponse;
import com.cyvavia.media.core.message.control.client.ClientConnectError;
import com.cyvavia.media.core.message.control.client.ClientConnectResponse;
import com.cyvavia.media.core.message.control.client.ClientKeepAliveResponse;
import com.cyvavia.media.core.message.control.server.ServerShutdownNotification;
import com.cyvavia.media.core.nao.ClientNao;
import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.core.network.client.NetworkClientNotifier;
import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.core.network.client.task.ConnectedKeepAliveTask;
import com.cyvavia.media.util.concurrent.cyclicgate.ClosedGateException;
import com.cyvavia.media.util.concurrent.cyclicgate.CyclicGate;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectedState extends EstablishedState {

	private static final Logger logger = Logger.getLogger(ConnectedState.class.getName());

	/**
	 * Keep-alive failures arrive here. The compare-and-set lets only the first failure among the
	 * three tasks and a shutdown notice cancel the others; a later one finds the status no longer
	 * ESTABLISHED and does nothing.
	 */
	protected final ConnectedKeepAliveTask keepAliveTask = new ConnectedKeepAliveTask<SocketClient>(networkClient) {

		@Override
		public void handleException(ClientKeepAliveException e) {
			logger.finer("KeepAliveReadTimeoutException ENTRY");

			if (atomicStatus.compareAndSet(Status.ESTABLISHED, Status.RECONNECTING)) {
				
				// ReadTask.cancel also closes the socket, which releases a read blocked on it.
				ConnectedState.this.readTask.cancel();
				ConnectedState.this.writeTask.cancel(true);
				
			}

			logger.finer("KeepAliveReadTimeoutException EXIT");
		}

		@Override
		protected void handleException(IOException e) {
		}

		@Override
		public void handleExit() {
			boolean unused = isCancelled();
		}

	};

	/**
	 * After ReadTask's own handler and notifier calls, each message goes to readMessageHandler,
	 * which records latency and reacts to a server shutdown.
	 */
	protected final ReadTask readTask = new ReadTask(networkClient, this) {

		protected MessageHandler readMessageHandler = new MessageHandler() {

			@Override
			public void handle(ClientCloseResponse message) {
				logger.finer("Step 3/4 of orderly connection release (read last message from server");
			}

			@Override
			public void handle(ClientConnectError message) {
				setLatencyMillis(message.getRequestBody().getRequestTimeMillis());
			}

			@Override
			public void handle(ClientConnectResponse message) {
				setLatencyMillis(message.getRequestTimeMillis());
			}

			@Override
			public void handle(ClientKeepAliveResponse message) {
				setLatencyMillis(message.getRequestTimeMillis());
			}

			@Override
			public void handle(ServerShutdownNotification message) {
				logger.finer("SERVER_SHUTDOWN_NOTIFICATION");

				// Only the keep-alive and write tasks are cancelled here; the read task that
				// delivered this notice keeps running.
				if (atomicStatus.compareAndSet(Status.ESTABLISHED, Status.RECONNECTING)) {
					keepAliveTask.cancel();
					ConnectedState.this.writeTask.cancel(true);
				}
			}

			// Latency is the time now minus the request time the message carries: a request time
			// of 1000 read back at 1250 gives 250 ms.
			protected void setLatencyMillis(long requestTimeMillis) {
				long nowMillis = System.currentTimeMillis();
				long latencyMillis =  nowMillis - requestTimeMillis;
				networkClient.setLatencyMillis(latencyMillis);

			}

		};

		@Override
		public void handleRead(Message message) {
			readMessageHandler.handle(message);
		}

		// Unlike the IOException case, an EOF changes no status and cancels no other task.
		@Override
		public void handleException(EOFException e) {
			logger.finer("EOFException ENTRY");
			logger.finer("Step 4/4 of orderly connection release (read FIN / EOF from server)");
			logger.finer("EOFException EXIT");
		}

		@Override
		public void handleException(IOException e) {
			logger.finer("IOException ENTRY");

			// Same first-failure-wins rule as the keep-alive task; ReadTask has already cancelled
			// itself before calling this.
			if (atomicStatus.compareAndSet(Status.ESTABLISHED, Status.RECONNECTING)) {
				keepAliveTask.cancel();
				ConnectedState.this.writeTask.cancel(true);
			}

			logger.finer("IOException EXIT");
		}
		
		
		// Each of the read and write tasks passes through the gate once on exit; a
		// ClosedGateException is only logged.
		@Override
		public void handleExit() {
			logger.finer("ENTRY");
			try {
				logger.fine("readTask.handleExit()");
				gate.passThrough();
			} catch (ClosedGateException e) {
				logger.log(Level.SEVERE, null, e);
			}
			logger.finer("EXIT");			
		}
		
	};

	protected final WriteTask writeTask = new WriteTask(networkClient, this) {

		protected MessageHandler writeMessageHandler = new MessageHandler() {

			@Override
			public void handle(ClientCloseRequest message) {

				// Writing a close request is step 2. The status is set without a compare, so it
				// overrides RECONNECTING as well, and the CLOSING case of handleExit then
				// completes the close instead of reconnecting.
				atomicStatus.set(Status.CLOSING);

				logger.finer("Step 2/4 of orderly connection release (send FIN to server)");

				// Cancelling the read task closes the socket
				ConnectedState.this.readTask.cancel();				
				ConnectedState.this.writeTask.cancel();

			}

		};
		
		@Override
		public void handleException(IOException e) {
			logger.finer("IOException ENTRY");

			// First failure wins, as in the read task; WriteTask has already cancelled itself
			// before calling this.
			if (atomicStatus.compareAndSet(Status.ESTABLISHED, Status.RECONNECTING)) {
				keepAliveTask.cancel();
				ConnectedState.this.readTask.cancel();
			}

			logger.finer("IOException EXIT");
		}		

		@Override
		public void handleException(InterruptedException e) {
			logger.finer("InterruptedException ENTRY");
			logger.finer("WriteTask InterruptedException");			
			logger.finer("InterruptedException EXIT");
		}

		@Override
		public void handleExit() {
			logger.finer("ENTRY");
			try {
				logger.fine("writeTask.handleExit()");
				gate.passThrough();
			} catch (ClosedGateException e) {
				logger.log(Level.SEVERE, null, e);
			}
			logger.finer("EXIT");	
		}

		@Override
		public void handleWrite(Message message) {
			writeMessageHandler.handle(message);
		}
	};
	
	/**
	 * Action handed to the gate; it calls handleExit.
	 */
	protected Runnable gateAction = new Runnable() {

		@Override
		public void run() {
			logger.fine("gateAction.run()");
			handleExit();
		}
		
	};

	/**
	 * Two parties, matching the two passThrough calls in the read and write tasks' handleExit.
	 */
	protected CyclicGate gate = new CyclicGate(2, gateAction);

	public ConnectedState(SocketClient networkClient) {
		super(networkClient);
	}

	private void connectClient ()  {
		
		try {
			
			PlatformType platformType = networkClient.getPlatformType();
			new ClientNao(networkClient).connect(ApplicationType.CLIENT, platformType);
			
		} catch (IOException e) {
			logger.log(Level.SEVERE, null, e);
		}
	}

	private void verifyAndSetStatus(Status oldStatus, Status newStatus) {
		if (atomicStatus.compareAndSet(oldStatus, newStatus) == false) {
			throw new IllegalStateException("Logic Error: expected status: " + oldStatus);
		}
	}

	/**
	 * Starts a fresh connection. super.action resets the status to ESTABLISHED and clears the
	 * queue, the gate is reset for this connection's two exits, and the reconnect delay goes back
	 * to its minimum. Handlers and notifiers hear of the connection before the connect message is
	 * sent and the keep-alive is scheduled.
	 */
	@Override
	public void action() {
		logger.finer("ENTRY");
		super.action();

		gate.reset();
		
		networkClient.getReconnect().resetToMinimum();

		try {
			// super.action has already cleared the queue, so messages left from a previous
			// connection are not written. The write task starts first: a read that fails at once
			// cancels it, and a start after that cancel would undo it.
			writeTask.start();
			readTask.start();
		} catch (InterruptedException e) {
			logger.log(Level.SEVERE, null, e);
		}

		NetworkClientHandler handler = networkClient.getHandler();
		NetworkClientNotifier notifier = networkClient.getNotifier();

		handler.handleConnected(networkClient);
		notifier.notifyConnected(networkClient);

		// A failure to send the connect message is only logged, so the keep-alive is still
		// scheduled.
		connectClient();

		scheduleKeepAliveTask();

		logger.finer("EXIT");
	}

	/**
	 * Step 1 of the release. The keep-alive is cancelled first, and CLOSING is set before
	 * ClientNao sends the close request, so later failures cannot switch to RECONNECTING; while
	 * CLOSING, write lets only a close request through.
	 */
	@Override
	public void close() throws IOException {
		logger.finer("ENTRY");

		keepAliveTask.cancel();

		atomicStatus.set(Status.CLOSING);

		logger.finer("Step 1/4 of orderly connection release (send last messge to server)");

		new ClientNao(networkClient).close();

		logger.finer("EXIT");
	}

	protected void closeSocket() {
		try {
			networkClient.getSocket().close();
		} catch (IOException e) {
			logger.log(Level.SEVERE, null, e);
		}		
	}
	
	
	/**
	 * Called from the gate action and throws unless all three tasks are cancelled. CLOSING hands
	 * over to the closing state through super.close, and RECONNECTING closes the socket and enters
	 * the reconnecting state. ESTABLISHED means no path recorded why the tasks stopped, which is
	 * treated as a logic error.
	 */
	protected void handleExit() {
		logger.finer("ENTRY");
		
		this.verifyTasksAreCancelled();

		switch (atomicStatus.get()) {
		
			case CLOSING:
				try {
					super.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE, null, e);
				}
				break;

			case RECONNECTING:
				this.closeSocket();
				networkClient.enterReconnectingState();
				break;

			case ESTABLISHED:
				throw new IllegalStateException("Logic Error: Status is still established");
				
			default:
				break;
		}
		
		logger.finer("EXIT");
	}

	/**
	 * Half the keep-alive time passes before the first run, then the full time between runs: a
	 * time of 30 gives a first run at 15 s, then every 30 s. The halving is integer division, so a
	 * time of 1 gives a delay of 0.
	 */
	protected void scheduleKeepAliveTask() {
		logger.finer("ENTRY");

		KeepAlive keepAlive = networkClient.getKeepAlive();
		long initialDelay = keepAlive.getTime() / 2;
		long period = keepAlive.getTime();

		keepAliveTask.scheduleAtFixedRate(initialDelay, period, TimeUnit.SECONDS);

		logger.finer("EXIT");
	}

	protected void verifyStatusIsClosing() throws IOException {
		if (atomicStatus.get() != Status.CLOSING) {
			throw new IOException("Logic Error: Status is not CLOSING");
		}
	}

	protected void verifyStatusIsNotEstablished() throws IOException {
		if (atomicStatus.get() == Status.ESTABLISHED) {
			throw new IOException("Logic Error: Status is not ESTABLISHED");
		}
	}

	protected void verifyTasksAreCancelled() {

		if (keepAliveTask.isCancelled() == false) {
			throw new IllegalStateException("KeepAliveTask: is not cancelled");
		}

		if (readTask.isCancelled() == false) {
			throw new IllegalStateException("ReadTask: is not cancelled");
		}

		if (writeTask.isCancelled() == false) {
			throw new IllegalStateException("WrieTask: is not cancelled");
		}

	}
	

	/**
	 * While CLOSING, only the close request can still be queued; while RECONNECTING, nothing can;
	 * ESTABLISHED goes straight on to the queue.
	 */
	@Override
	public void write(Message message) throws IOException {

		final MessageType messageType;
		
		switch (atomicStatus.get()) {
		
			case CLOSING:
				messageType = message.getMessageType();
				if (messageType != MessageType.CLIENT_CLOSE_REQUEST) {
					throw new IOException("NetworkClient is closing");
				}
				break;
				
			case RECONNECTING:
				throw new IOException("NetworkClient is reconnecting");
		
			default:
				break;

		}
		
		super.write(message);
	}

}
