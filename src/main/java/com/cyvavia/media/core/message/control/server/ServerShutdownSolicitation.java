/*
 * SolicitationMessage of the SERVER_SHUTDOWN_SOLICITATION type that carries no request id or body
 * of its own; fromValue rebuilds it from JSON bytes through ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.server;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.SolicitationMessage;

public class ServerShutdownSolicitation extends SolicitationMessage {

	public ServerShutdownSolicitation() {
		super(MessageType.SERVER_SHUTDOWN_SOLICITATION);
	}
	
	public static ServerShutdownSolicitation fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, ServerShutdownSolicitation.class);
	}
	
}
