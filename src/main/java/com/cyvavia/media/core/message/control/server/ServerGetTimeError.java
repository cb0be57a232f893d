/*
 * Error reply to a server time request, built only from an AgisMediaException, unlike the group
 * errors, which also accept an SQLException. It keeps the request's Body, which has no fields, and
 * fromValue parses it from JSON bytes.
 */
package com.cyvavia.media.core.message.control.server;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

public class ServerGetTimeError extends ControlError {

	protected final ServerGetTimeRequest.Body requestBody;
	
	public ServerGetTimeError(final AgisMediaException exception, final long requestId, ServerGetTimeRequest.Body requestBody) {
		super(MessageType.SERVER_GET_TIME_ERROR, exception, requestId);
		this.requestBody = requestBody;
	}
	
	public static ServerGetTimeError fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, ServerGetTimeError.class);
	}
	
	public ServerGetTimeRequest.Body getRequestBody() {
		return requestBody;
	}
	
}
