/*
 * Tells listeners that a user changed, carrying the user as it was before and the UserUpdate
 * applied to it. Unlike UserUpdateResponse it takes no request id, since the superclass gets only
 * the message type. fromValue rebuilds the notification from bytes holding JSON text.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.NotificationMessage;
import com.cyvavia.media.core.pojo.user.User;
import com.cyvavia.media.core.pojo.user.UserUpdate;

public class UserUpdateNotification extends NotificationMessage {

	protected final User outdatedUser;
	public final UserUpdate userUpdate;

	public UserUpdateNotification(User outdatedUser, UserUpdate userUpdate) {
		super(MessageType.USER_UPDATE_NOTIFICATION);
		this.outdatedUser = outdatedUser;
		this.userUpdate = userUpdate;
	}

	/**
	 * Fields are filled from the JSON without this constructor, so missing ones stay null.
	 */
	public static UserUpdateNotification fromValue(byte[] value) {
		String s = ControlMessage.toJavaString(value);
		return GSON.fromJson(s, UserUpdateNotification.class);
	}

	public User getOutdatedUser() {
		return outdatedUser;
	}

	public UserUpdate getUserUpdate() {
		return userUpdate;
	}

}
