/*
 * Asks for a change to one user, packing the user id and a UserUpdate into a nested Body.
 * UserUpdateError returns that same Body on failure. The two-argument constructor wraps both
 * values and delegates to the Body constructor, and fromValue decodes the request from JSON bytes.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;
import com.cyvavia.media.core.pojo.user.UserUpdate;

public class UserUpdateRequest extends RequestMessage {

	protected final Body body;

	public UserUpdateRequest(long userId, UserUpdate userUpdate) {
		this(new Body(userId, userUpdate));
	}

	public UserUpdateRequest(Body body) {
		super(MessageType.USER_UPDATE_REQUEST);
		this.body = body;
	}

	public static UserUpdateRequest fromValue(byte[] value) {
		String s = ControlMessage.toJavaString(value);
		return GSON.fromJson(s, UserUpdateRequest.class);
	}

	public Body getBody() {
		return body;
	}

	/**
	 * Both fields are set once here and exposed only through getters.
	 */
	public static class Body {

		protected final long userId;
		protected final UserUpdate userUpdate;

		public Body(long userId, UserUpdate userUpdate) {
			this.userId = userId;
			this.userUpdate = userUpdate;
		}

		public long getUserId() {
			return userId;
		}

		public UserUpdate getUserUpdate() {
			return userUpdate;
		}

	}

}
