/*
 * Holds the reply to a logout request: the user id, plus the request id the superclass keeps to
 * pair reply with request.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;

public class UserLogoutResponse extends ResponseMessage {

	protected final long userId;
	
	public UserLogoutResponse(long requestId, long userId) {
		super(MessageType.USER_LOGOUT_RESPONSE, requestId);
		this.userId = userId;
	}

	/**
	 * Gson sets the fields straight from the JSON text without running this constructor, so a JSON
	 * object missing userId gives 0.
	 */
	public static UserLogoutResponse fromValue(byte[] value) {
		String s = ControlMessage.toJavaString(value);
		return GSON.fromJson(s, UserLogoutResponse.class);
	}

	public long getUserId() {
		return userId;
	}

}
