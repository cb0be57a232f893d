/*
 * Asks for one user to be synchronized, naming only the user id inside a nested Body.
 * UserSynchronizeError carries that same Body back. The long constructor wraps the id and
 * delegates to the Body constructor, and fromValue decodes the message from JSON bytes.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class UserSynchronizeRequest extends RequestMessage {

	protected final Body body;

	public UserSynchronizeRequest(long userId) {
		this(new Body(userId));
	}

	public UserSynchronizeRequest(Body body) {
		super(MessageType.USER_SYNCHRONIZE_REQUEST);
		this.body = body;
	}

	public static UserSynchronizeRequest fromValue(byte[] value) {
		String s = ControlMessage.toJavaString(value);
		return GSON.fromJson(s, UserSynchronizeRequest.class);
	}

	public Body getBody() {
		return body;
	}

	/**
	 * Kept as a separate type so error messages can hold exactly what was asked.
	 */
	public static class Body {

		protected final long userId;

		public Body(long userId) {
			this.userId = userId;
		}

		public long getUserId() {
			return userId;
		}

	}

}
