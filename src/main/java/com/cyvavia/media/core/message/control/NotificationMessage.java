/*
 * Abstract base for notification messages; it adds no state to ControlMessage.
 */
package com.cyvavia.media.core.message.control;

import com.cyvavia.media.core.message.MessageType;

public abstract class NotificationMessage extends ControlMessage {
	public NotificationMessage(MessageType messageType) {
		super(messageType);
	}
}
