/*
 * Stores a caller-supplied request ID and serializes it with the message, so a reply names the
 * request it answers.
 */
package com.cyvavia.media.core.message.control;

import com.cyvavia.media.core.message.MessageType;

public abstract class ResponseMessage extends ControlMessage {
	protected final long requestId;
	
	public ResponseMessage(MessageType messageType, long requestId) {
		super(messageType);
		
		this.requestId = requestId;
	}
	
	public long getRequestId() {
		return requestId;
	}
}
