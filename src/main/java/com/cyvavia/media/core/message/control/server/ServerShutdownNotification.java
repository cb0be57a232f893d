/*
 * Notification of the SERVER_SHUTDOWN_NOTIFICATION type that adds no fields to its superclass and
 * has no request id; fromValue rebuilds it from JSON bytes via ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.server;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.NotificationMessage;

public class ServerShutdownNotification extends NotificationMessage {

	public ServerShutdownNotification() {
		super(MessageType.SERVER_SHUTDOWN_NOTIFICATION);
	}
	
	public static ServerShutdownNotification fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, ServerShutdownNotification.class);
	}
	
}
