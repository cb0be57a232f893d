/*
 * Reports a failed synchronize request, from either the project's own exception or an
 * SQLException. Both constructors give the superclass the same message type and request id, and
 * keep the original request body so the receiver knows which user's synchronize failed. fromValue
 * decodes the error from bytes holding JSON text.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class UserSynchronizeError extends ControlError {

	/**
	 * Shared by both constructors so each error path is tagged with the same type.
	 */
	private static final MessageType MESSAGE_TYPE = MessageType.USER_SYNCHRONIZE_ERROR;
	protected final UserSynchronizeRequest.Body requestBody;

	public UserSynchronizeError(AgisMediaException agisMediaException, long requestId, UserSynchronizeRequest.Body requestBody) {
		super(MESSAGE_TYPE, agisMediaException, requestId);
		this.requestBody = requestBody;
	}

	public UserSynchronizeError(SQLException sqlException, long requestId, UserSynchronizeRequest.Body requestBody) {
		super(MESSAGE_TYPE, sqlException, requestId);
		this.requestBody = requestBody;
	}

	public static UserSynchronizeError fromValue(byte[] value) {
		String s = ControlMessage.toJavaString(value);
		return GSON.fromJson(s, UserSynchronizeError.class);
	}

	public UserSynchronizeRequest.Body getRequestBody() {
		return requestBody;
	}

}
