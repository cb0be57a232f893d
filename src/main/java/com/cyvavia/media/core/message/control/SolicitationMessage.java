package com.cyvavia.media.core.message.control;

import com.cyvavia.media.core.message.MessageType;

/**
 * A general purpose request that can be used to solicit a corresponding message.
 */
public class SolicitationMessage extends RequestMessage {
	/**
	 * Construct a <code>SolicitationMessage</code> which represents the specified <code>MessageType</code>.
	 * 
	 * @param messageType the message type
	 */
	public SolicitationMessage(MessageType messageType) {
		// Carries no body, so only the message type and a fresh request ID are sent.
		super(messageType);
	}
}
