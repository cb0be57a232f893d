/*
 * Gives each new request an ID from a process-wide counter that starts at 0, so the first request
 * gets 0 and the next gets 1.
 */
package com.cyvavia.media.core.message.control;

import com.cyvavia.media.core.message.MessageType;

import java.util.concurrent.atomic.AtomicLong;

public abstract class RequestMessage extends ControlMessage {
	public static final long INVALID_ID = -1L;
	protected static final AtomicLong ID_FACTORY = new AtomicLong(0L);
	
	protected final long requestId;
	
	public RequestMessage(MessageType messageType) {
		super(messageType);
		
		// getAndIncrement is atomic, so requests built on different threads get distinct IDs.
		requestId = ID_FACTORY.getAndIncrement();
	}
	
	public long getRequestId() {
		return requestId;
	}
}
