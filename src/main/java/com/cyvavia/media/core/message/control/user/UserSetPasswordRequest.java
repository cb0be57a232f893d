/*
 * Asks for a user's password to be set. The user id and new password travel in a nested Body that
 * UserSetPasswordError also carries back. The two-argument constructor delegates to the Body one,
 * and fromValue restores the whole message from JSON bytes.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class UserSetPasswordRequest extends RequestMessage {

	protected final Body body;

	/**
	 * The char array is stored by reference in the new Body, not copied, so later changes by the
	 * caller show in the message.
	 */
	public UserSetPasswordRequest(long userId, char[] password) {
		this(new Body(userId, password));
	}

	public UserSetPasswordRequest(Body body) {
		super(MessageType.USER_SET_PASSWORD_REQUEST);
		this.body = body;
	}

	public static UserSetPasswordRequest fromValue(byte[] value) {
		String s = ControlMessage.toJavaString(value);
		return GSON.fromJson(s, UserSetPasswordRequest.class);
	}

	public Body getBody() {
		return body;
	}

	public static class Body {

		protected final long userId;
		protected final char[] password;

		public Body(long userId, char[] password) {
			this.userId = userId;
			this.password = password;
		}

		public char[] getPassword() {
			return password;
		}

		public long getUserId() {
			return userId;
		}

	}

}
