/*
 * Request for the server's time that carries an empty Body; fromValue decodes an instance from
 * JSON bytes via ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.server;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class ServerGetTimeRequest extends RequestMessage {

	protected final Body body;
	
	public ServerGetTimeRequest() {
		this(new Body());
	}
	
	public ServerGetTimeRequest(Body body) {
		super(MessageType.SERVER_GET_TIME_REQUEST);
		this.body = body;
	}
	
	public static ServerGetTimeRequest fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, ServerGetTimeRequest.class);
	}
	
	public Body getBody() {
		return body;
	}
	
	/**
	 * Has no fields, so there is nothing to send, but this request still has the same getBody
	 * shape as requests that carry data.
	 */
	public static class Body {
		
	}
	
}
