/*
 * Holds messages in a blocking queue behind a MessageQueueHandler that is asked before each add
 * and told of each message taken out. add enqueues only what the handler accepts. poll and take
 * dequeue, report the message to onRemoveMessage, then record a timeline event on stream-data
 * messages. clear empties the queue and resets the handler, so the handler's view and the contents
 * start over together.
 */
package com.cyvavia.media.core.network.client;

import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.data.stream.StreamData;
import com.cyvavia.media.core.network.messagequeue.MessageQueueHandler;
import com.cyvavia.media.core.pojo.sample.SampleTimeline;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

public class MessageQueue {

	private static final Logger logger = Logger.getLogger( MessageQueue.class.getName() );
	
	protected final BlockingQueue<Message> blockingQueue;
	protected final MessageQueueHandler handler;

	/**
	 * Bounded queue: once capacity messages are waiting, add throws IllegalStateException from
	 * LinkedBlockingQueue.add.
	 */
	public MessageQueue(int capacity, MessageQueueHandler handler) {
		blockingQueue = new LinkedBlockingQueue<Message>(capacity);
		this.handler = handler;
	}

	/**
	 * Unbounded queue whose capacity is Integer.MAX_VALUE, so remainingCapacity stays very large.
	 */
	public MessageQueue(MessageQueueHandler handler) {
		blockingQueue = new LinkedBlockingQueue<Message>();
		this.handler = handler;
	}

	/**
	 * Adds the message to the queue if the handler accepts it. If the handler
	 * rejects the message no action is taken.
	 * 
	 * @param message the message to queue
	 * @throws IllegalStateException if the queue is full
	 */
	public void add(Message message) {
		if (handler.onAddMessage(message)) {
			blockingQueue.add(message);
		}
	}

	/**
	 * Returns true only for a STREAM_DATA message whose sample has a timeline and whose addEvent
	 * returns true; every other case returns false.
	 */
	protected boolean addTimeline(Message message) {
		if (message.getMessageType() == MessageType.STREAM_DATA) {
			SampleTimeline timeline = ((StreamData)message).getSample().getTimeline();
			if(timeline != null) {
				boolean rtn = timeline.addEvent("AgisMediaCore", "MessageQueue", "MessageQueue.addTimeline");
				timeline.toString();

				return rtn;
			}
		}
		
		return false;
	}

	
	public void clear() {
		blockingQueue.clear();
		handler.reset();
	}

	/**
	 * Counts by a linear scan with the queue's weakly consistent iterator, so messages added or
	 * removed during the scan may or may not be counted.
	 */
	public int count(MessageType messageType) {
		int count = 0;
		for (Message message : blockingQueue) {
			if (message.getMessageType() == messageType) {
				++count;
			}
		}

		return count;
	}

	public MessageQueueHandler getHandler() {
		return handler;
	}

	public boolean isEmpty() {
		return blockingQueue.isEmpty();
	}

	public Message poll() {
		// poll returns null at once on an empty queue, and then the handler is not called.
		Message message = blockingQueue.poll();
		if (message != null) {
			handler.onRemoveMessage(message);
			addTimeline(message);
		}

		return message;
	}

	public int remainingCapacity() {
		return blockingQueue.remainingCapacity();
	}

	public int size() {
		return blockingQueue.size();
	}

	/**
	 * Blocks until a message is available; an interrupt while waiting throws before the handler is
	 * called.
	 */
	public Message take() throws InterruptedException {
		Message message = blockingQueue.take();
		handler.onRemoveMessage(message);
		
		addTimeline(message);
		
		return message;
	}
}
