package com.cyvavia.media.core.network.messagequeue;

import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.pojo.stream.Stream;

/**
 * An interface allowing custom handling of the message queue.
 * 
 */
public interface MessageQueueHandler {

	/**
	 * Called before adding each message to the Message Queue.
	 * This can be used for differentiating control messages from data messages, or anything else
	 * regarding precedence handling on a client by client basis.
	 * 
	 * 
	 * @param message Message that is about to be added to the queue.
	 * @return True if the message to be added, false if not...
	 */
	public boolean onAddMessage(Message message);
	
	/**
	 * Called each time a message has been removed from the Message Queue for writing.
	 * 
	 * @param message Message that has been removed from the queue to be written.
	 */
	public void onRemoveMessage(Message message);
	
	/**
	 * Add a stream to the handler
	 * 
	 * 
	 * @param stream Stream to be added to the queue
	 */
	public void addStream(Stream stream);
	
	/**
	 * Remove a stream from the handler
	 * 
	 * 
	 * @param streamId StreamId of the stream that should be removed.
	 */
	public void removeStream(long streamId);
	
	/**
	 * Resets the handler of any state.
	 */
	public void reset();
}
