/*
 * Confirms a synchronize request by echoing the user id. The superclass keeps the request id that
 * pairs the reply with its request, and fromValue rebuilds the reply from JSON bytes.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;

public class UserSynchronizeResponse extends ResponseMessage {

	protected final long userId;

	public UserSynchronizeResponse(long requestId, long userId) {
		super(MessageType.USER_SYNCHRONIZE_RESPONSE, requestId);
		this.userId = userId;
	}

	/**
	 * Gson sets the fields from the JSON directly, so a missing userId yields 0.
	 */
	public static UserSynchronizeResponse fromValue(byte[] value) {
		String s = ControlMessage.toJavaString(value);
		return GSON.fromJson(s, UserSynchronizeResponse.class);
	}

	public long getUserId() {
		return userId;
	}

}
