/*
 * Reply to a version request that carries the request id and an ApiVersion object; fromValue
 * parses it from JSON bytes via ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.server;

import com.cyvavia.media.core.api.ApiVersion;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;

public class ServerGetVersionResponse extends ResponseMessage {

	protected final ApiVersion apiVersion;
	
	/**
	 * The ApiVersion reference is stored as given, with no null check, so getApiVersion may return
	 * null.
	 */
	public ServerGetVersionResponse(final long requestId, final ApiVersion apiVersion) {
		super(MessageType.SERVER_GET_VERSION_RESPONSE, requestId);
		this.apiVersion = apiVersion;
	}
	
	public static ServerGetVersionResponse fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, ServerGetVersionResponse.class);
	}
	
	public ApiVersion getApiVersion() {
		return apiVersion;
	}
	
}
