/*
 * Confirms a set-password request by echoing the user id. The superclass holds the request id used
 * to match the reply. fromValue rebuilds the reply from bytes holding JSON text.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;

public class UserSetPasswordResponse extends ResponseMessage {

	protected final long userId;
	
	public UserSetPasswordResponse(long requestId, long userId) {
		super(MessageType.USER_SET_PASSWORD_RESPONSE, requestId);
		this.userId = userId;
	}

	/**
	 * Fields come from the JSON, not from the constructor, so an absent userId reads as 0.
	 */
	public static UserSetPasswordResponse fromValue(byte[] value) {
		String s = ControlMessage.toJavaString(value);
		return GSON.fromJson(s, UserSetPasswordResponse.class);
	}

	public long getUserId() {
		return userId;
	}

}
