/*
 * Reports a failed set-password request. It is built from either the project's own exception or an
 * SQLException, and each is passed with the request id to the shared error superclass. The request
 * body is kept as sent, so the receiver sees which user and password the failure belongs to.
 * fromValue reads the same shape back from JSON bytes.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class UserSetPasswordError extends ControlError {

	/**
	 * Both constructors pass this one type up, so the two error paths always report the same
	 * message type.
	 */
	private static final MessageType MESSAGE_TYPE = MessageType.USER_SET_PASSWORD_ERROR;
	protected final UserSetPasswordRequest.Body requestBody;

	public UserSetPasswordError(AgisMediaException agisMediaException, long requestId, UserSetPasswordRequest.Body requestBody) {
		super(MESSAGE_TYPE, agisMediaException, requestId);
		this.requestBody = requestBody;
	}

	public UserSetPasswordError(SQLException sqlException, long requestId, UserSetPasswordRequest.Body requestBody) {
		super(MESSAGE_TYPE, sqlException, requestId);
		this.requestBody = requestBody;
	}

	public static UserSetPasswordError fromValue(byte[] value) {
		String s = ControlMessage.toJavaString(value);
		return GSON.fromJson(s, UserSetPasswordError.class);
	}

	public UserSetPasswordRequest.Body getRequestBody() {
		return requestBody;
	}

}
