/*
 * Reply to a time request that carries the request id and a single long time value; fromValue
 * parses it from JSON bytes through ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.server;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;

public class ServerGetTimeResponse extends ResponseMessage {

	/**
	 * The unit and epoch are set by whoever builds the reply; this class stores the number
	 * unchanged.
	 */
	protected final long time;
	
	public ServerGetTimeResponse(final long requestId, final long time) {
		super(MessageType.SERVER_GET_TIME_RESPONSE, requestId);
		this.time = time;
	}
	
	public static ServerGetTimeResponse fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, ServerGetTimeResponse.class);
	}
	
	public long getTime() {
		return time;
	}
	
}
