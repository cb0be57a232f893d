/*
 * Request to shut the server down that carries a Body holding a shutdownTimeMillis value. All
 * three constructors lead into the one that sets SERVER_SHUTDOWN_REQUEST, and fromValue decodes an
 * instance from JSON bytes via ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.server;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class ServerShutdownRequest extends RequestMessage {

	protected final Body body;
	
	/**
	 * Uses Body's no-argument constructor, which stamps System.currentTimeMillis, so the time
	 * recorded is when the request is built, not when it is sent.
	 */
	public ServerShutdownRequest() {
		this(new Body());
	}
	
	public ServerShutdownRequest(long shutdownTimeMillis) {
		this(new Body(shutdownTimeMillis));
	}
	
	public ServerShutdownRequest(Body body) {
		super(MessageType.SERVER_SHUTDOWN_REQUEST);
		this.body = body;
	}
	
	public static ServerShutdownRequest fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, ServerShutdownRequest.class);
	}
	
	public Body getBody() {
		return body;
	}
	
	public static class Body {
		protected final long shutdownTimeMillis;
		
		public Body() {
			this(System.currentTimeMillis());
		}
		
		public Body(long shutdownTimeMillis) {
			this.shutdownTimeMillis = shutdownTimeMillis;
		}
		
		public long getShutdownTimeMillis() {
			return shutdownTimeMillis;
		}
	}
	
}
