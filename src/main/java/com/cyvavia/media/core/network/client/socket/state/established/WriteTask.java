/*
 * Sends queued messages over the client's socket on its own thread until cancelled. Each message
 * taken from the queue is written and timestamped. It is then passed to the handler, the notifier
 * and finally the subclass's handleWrite. An I/O failure or an interrupt is reported to the
 * handler and notifier. Unless the task was already cancelled, it then cancels itself and hands
 * the exception to the subclass.
 */
package com.cyvavia.media.core.network.client.socket.state.established;

import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.writer.MessageWriter;
import com.cyvavia.media.core.message.writer.StreamMessageWriter;
import com.cyvavia.media.core.network.client.MessageQueue;
import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.core.network.client.NetworkClientNotifier;
import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.core.network.client.socket.state.SocketClientTask;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * The WriteTask is defined in the EstablishedState to handle an outgoing message.
 */
public abstract class WriteTask extends SocketClientTask {

	private static final Logger logger = Logger.getLogger(WriteTask.class.getName());

	protected final EstablishedState state;

	public WriteTask(SocketClient networkClient, EstablishedState state) {
		super(networkClient);
		this.state = state;
	}

	protected abstract void handleException(IOException e);

	protected abstract void handleException(InterruptedException e);

	@Override
	public void handleRun() {
		logger.finer("ENTRY");
		
		Thread currentThread = Thread.currentThread();
		String currentThreadName = currentThread.getName();
		String taskName = WriteTask.class.getSimpleName();
		
		currentThread.setName(taskName);
	
		MessageQueue messageQueue = networkClient.getMessageQueue();
		
		NetworkClientHandler handler = networkClient.getHandler();
		NetworkClientNotifier notifier = networkClient.getNotifier();

		MessageWriter messageWriter = null;

		while (isCancelled() == false) {
		    Message message = null;
			
			try {
				// take can throw InterruptedException; if it does, message is still null, and that
				// null is what the handler and notifier receive.
				message = messageQueue.take();
				
				// The writer is made after the first message arrives and reused afterwards.
				if (messageWriter == null) {
					OutputStream outputStream = networkClient.getSocket().getOutputStream();
					messageWriter = new StreamMessageWriter(outputStream); 
				}
				
				messageWriter.write(message);
				// The write time is recorded only after a successful write.
				networkClient.setWriteTimestampMillis();
				
				logger.finest("handler.handleWrite()");
				handler.handleWrite(networkClient, message);

				logger.finest("notifer.notifiyWrite()");
				notifier.notifyWrite(networkClient, message);

				logger.finest("handleWrite()");
				handleWrite(message);

			} catch (IOException e) {
				logger.info("Exiting via IOException (normal behavior)");

				handler.handleWrite(networkClient, message, e);

				notifier.notifyWrite(networkClient, message, e);

				// If the task is already cancelled, the loop just ends without calling
				// handleException.
				if (isCancelled()) {
					continue;
				}

				cancel();
				handleException(e);
				
			} catch (InterruptedException e) {
				
				logger.info("Exiting via InterruptedException (normal behavior)");

				handler.handleWrite(networkClient, message, e);

				notifier.notifyWrite(networkClient, message, e);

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
	
	/**
	 * Called after each successful write, once the handler and notifier have run.
	 */
	protected abstract void handleWrite(Message message);

}
