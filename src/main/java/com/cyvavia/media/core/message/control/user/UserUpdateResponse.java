/*
 * Answers a user update request with the user as it was before and the UserUpdate that was
 * applied. The superclass holds the request id that pairs the reply with its request. fromValue
 * decodes the reply from JSON bytes.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.user.User;
import com.cyvavia.media.core.pojo.user.UserUpdate;

public class UserUpdateResponse extends ResponseMessage {

	protected final User outdatedUser;
	public final UserUpdate userUpdate;

	public UserUpdateResponse(long requestId, User outdatedUser, UserUpdate userUpdate) {
		super(MessageType.USER_UPDATE_RESPONSE, requestId);
		this.outdatedUser = outdatedUser;
		this.userUpdate = userUpdate;
	}

	/**
	 * Gson sets the fields from the JSON directly, leaving missing ones null.
	 */
	public static UserUpdateResponse fromValue(byte[] value) {
		String s = ControlMessage.toJavaString(value);
		return GSON.fromJson(s, UserUpdateResponse.class);
	}

	public User getOutdatedUser() {
		return outdatedUser;
	}

	public UserUpdate getUserUpdate() {
		return userUpdate;
	}

}
