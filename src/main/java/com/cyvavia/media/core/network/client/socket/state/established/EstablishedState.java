package com.cyvavia.media.core.network.client.socket.state.established;

import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.core.network.client.socket.state.SocketClientState;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Represents the network status for the methods: accept, connect, close
 * and write.
 * 
 * Tracks its current {@link Status} in {@link #atomicStatus}.
 */
public abstract class EstablishedState extends SocketClientState {

	/**
	 * Shared base for the connected states: a connection already exists, so accept and connect
	 * fail, and writes go through the message queue.
	 */
	private static final Logger logger = Logger.getLogger(EstablishedState.class.getName());

	protected enum Status {
		/**
		 * The initial status. All connected tasks are operating normally.
		 */
		ESTABLISHED,
		/**
		 * While reconnecting, all connected tasks are cancelled.
		 */
		RECONNECTING,
		/**
		 * The last message is being sent to the server; awaiting the closure
		 * of the socket.
		 */
		CLOSING;

	}
	
	/**
	 * Initial state as {@link Status#ESTABLISHED}.
	 */
	protected final AtomicReference<Status> atomicStatus = new AtomicReference<Status>(Status.ESTABLISHED);

	public EstablishedState(SocketClient networkClient) {
		super(networkClient);
	}

	@Override
	public void accept() throws IOException {
		logger.finer("ENTRY");
		
		throw new IOException("NetworkClient is established");
	}

	@Override
	public void action() {
		logger.finer("ENTRY");
		
		// Resets the status on every entry so a state reused after reconnecting starts out
		// ESTABLISHED.
		atomicStatus.set(Status.ESTABLISHED);
		// Drops messages queued while disconnected so they are not sent on the new connection.
		networkClient.getMessageQueue().clear();
		
		logger.finer("EXIT");
	}

	@Override
	public void close() throws IOException {
		logger.finer("ENTRY");
		
		networkClient.enterClosingState();
		
		logger.finer("EXIT");
	}

	@Override
	public void connect(String host, int port, int timeout, PlatformType platformType) throws IOException {
		logger.finer("ENTRY");
		
		throw new IOException("NetworkClient is established");
	}


	@Override
	public void write(Message message) throws IOException {
		logger.finer("ENTRY");
		
		// Only queues the message; socket output happens on the write task's thread.
		networkClient.getMessageQueue().add(message);
		
		logger.finer("EXIT");
	}

}
