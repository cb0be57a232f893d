/*
 * Request for the server's API version, with an empty Body; fromValue decodes an instance from
 * JSON bytes through ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.server;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class ServerGetVersionRequest extends RequestMessage {

	protected final Body body;
	
	public ServerGetVersionRequest() {
		this(new Body());
	}
	
	public ServerGetVersionRequest(Body body) {
		super(MessageType.SERVER_GET_VERSION_REQUEST);
		this.body = body;
	}
	
	public static ServerGetVersionRequest fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, ServerGetVersionRequest.class);
	}
	
	public Body getBody() {
		return body;
	}
	
	/**
	 * Has no fields to send; its use keeps getBody and ServerGetVersionError.getRequestBody typed
	 * alike.
	 */
	public static class Body {
		
	}
	
}
