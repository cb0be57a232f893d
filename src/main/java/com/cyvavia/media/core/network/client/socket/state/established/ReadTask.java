/*
 * Reads messages from the client's socket on its own thread until cancelled, passing each to the
 * client's handler, then its notifier, then the subclass's handleRead. A read failure is reported
 * to the handler and notifier the same way. If the task was already cancelled the loop just ends;
 * otherwise it cancels itself and gives the exception to the subclass. Cancelling also closes the
 * socket, which is what stops a blocked read.
 */
package com.cyvavia.media.core.network.client.socket.state.established;

import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.reader.MessageReader;
import com.cyvavia.media.core.message.reader.StreamMessageReader;
import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.core.network.client.NetworkClientNotifier;
import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.core.network.client.socket.state.SocketClientTask;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ReadTask is defined in the EstablishedState to handle an incoming message. There are
 * two ways to handle incoming messages, ie via the method #handleRead(Message) or by other
 * client objects / handlers that have registered with the SocketClient.
 */
public abstract class ReadTask extends SocketClientTask {

	protected final EstablishedState state;

	private static final Logger logger = Logger.getLogger(ReadTask.class.getName());

	public ReadTask(SocketClient networkClient, EstablishedState state) {

		super(networkClient);
		this.state = state;

	}

	/**
	 * Closing the socket makes a read blocked in handleRun fail with an exception, so the loop
	 * then sees the cancelled flag and ends; a failed close is only logged.
	 */
	@Override
	public boolean cancel() {
		
		boolean cancelled = super.cancel();

		try {
			Socket socket = networkClient.getSocket();
			socket.close();
		} catch (IOException e) {
			logger.log(Level.SEVERE, null, e);
		}
		
		return cancelled;
	}
	
	public abstract void handleException(EOFException e);

	public abstract void handleException(IOException e);

	/**
	 * Handle messages once they have been read and the NetworkClientHandler
	 * and NetworkClientNotifier have been called.
	 * @param message the message that was read
	 */
	public abstract void handleRead(Message message);

	@Override
	public void handleRun() {
		logger.finer("ENTRY");
		
		Thread currentThread = Thread.currentThread();
		String currentThreadName = currentThread.getName();
		String taskName = ReadTask.class.getSimpleName();
		
		// The thread carries the task's name while the loop runs and gets its old name back after
		// the loop.
		currentThread.setName(taskName);
		
		NetworkClientHandler handler = networkClient.getHandler();
		NetworkClientNotifier notifier = networkClient.getNotifier();

		MessageReader messageReader = null; 

		while (isCancelled() == false) {

			try {
				// The reader is made once, on the first pass, and reused for every later message;
				// it is given the client's read-since-keep-alive flag.
				if (messageReader == null) {
					Socket socket = networkClient.getSocket();
					AtomicBoolean readSinceLastKeepAliveCheck = networkClient.getReadSinceLastKeepAliveCheck();
					InputStream inputStream = socket.getInputStream();
					messageReader = new StreamMessageReader(inputStream, readSinceLastKeepAliveCheck);
				}
				
				final Message message = messageReader.read();
				// The read time is recorded as soon as a whole message has been read, before any
				// handler runs.
				networkClient.setReadTimestampMillis();
				
				logger.finest("handler.handleRead()");
				handler.handleRead(networkClient, message);

				logger.finest("notifer.notifiyRead()");
				notifier.notifyRead(networkClient, message);

				logger.finest("handleRead()");
				handleRead(message);
				
			} catch (EOFException e) {
				logger.info("Exiting via EOFException (normal behavior)");

				handler.handleReadEof(networkClient);

				notifier.notifyReadEof(networkClient);

				// Already cancelled means another path has closed the socket, so the failure is
				// not passed to the subclass and the loop ends.
				if (isCancelled()) {
					continue;
				}

				// Cancelling first closes the socket and marks the task cancelled before the
				// subclass reacts to the failure.
				cancel();
				handleException(e);

			} catch (IOException e) {
				logger.info("Exiting via IOException (normal behavior)");
				logger.info(e.toString());
				e.printStackTrace();

				handler.handleRead(networkClient, e);

				notifier.notifyRead(networkClient, e);

				if (isCancelled()) {
					continue;
				}

				cancel();
				handleException(e);
			}

		}

		currentThread.setName(currentThreadName);
		logger.finer("EXIT");
	}

}
