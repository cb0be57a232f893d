/*
 * Error reply to a version request, built from an AgisMediaException and the request id under
 * SERVER_GET_VERSION_ERROR. It keeps the request's empty Body, giving it the same getRequestBody
 * shape as the other errors, and fromValue parses it from JSON bytes via ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.server;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

public class ServerGetVersionError extends ControlError {

	protected final ServerGetVersionRequest.Body requestBody;
	
	public ServerGetVersionError(final AgisMediaException exception, final long requestId, final ServerGetVersionRequest.Body requestBody) {
		super(MessageType.SERVER_GET_VERSION_ERROR, exception, requestId);
		this.requestBody = requestBody;
	}
	
	public static ServerGetVersionError fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, ServerGetVersionError.class);
	}
	
	public ServerGetVersionRequest.Body getRequestBody() {
		return requestBody;
	}
	
}
