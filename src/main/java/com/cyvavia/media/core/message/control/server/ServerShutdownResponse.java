/*
 * Reply to a shutdown request with no fields of its own, matched to that request only by the
 * request id passed to the superclass under SERVER_SHUTDOWN_RESPONSE; fromValue parses it from
 * JSON bytes via ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.server;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;

public class ServerShutdownResponse extends ResponseMessage {
	
	public ServerShutdownResponse(long requestId) {
		super(MessageType.SERVER_SHUTDOWN_RESPONSE, requestId);
	}
	
	public static ServerShutdownResponse fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, ServerShutdownResponse.class);
	}
	
}
