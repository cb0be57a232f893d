/*
 * Shutdown error that extends ErrorMessage rather than ControlError, so it carries only an
 * ErrorType and no request id or request body; fromValue parses it from JSON bytes via
 * ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.server;

import com.cyvavia.media.core.errortype.ErrorType;
import com.cyvavia.media.core.message.ErrorMessage;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;

public class ServerShutdownError extends ErrorMessage {

	private static final MessageType MESSAGE_TYPE = MessageType.SERVER_SHUTDOWN_ERROR;
	
	public ServerShutdownError(ErrorType type) {
		super(MESSAGE_TYPE, type);
	}

	public static ServerShutdownError fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, ServerShutdownError.class);
	}
	
}
