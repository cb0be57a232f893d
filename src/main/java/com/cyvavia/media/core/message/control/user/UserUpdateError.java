/*
 * Reports a failed user update, created from either the project's own exception or an
 * SQLException. Each constructor hands the type and request id to the error superclass and keeps
 * the request body, which holds the user id and the attempted UserUpdate. fromValue turns JSON
 * bytes back into the error.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class UserUpdateError extends ControlError {

	/**
	 * One constant for both constructors keeps the two paths tagged alike.
	 */
	private static final MessageType MESSAGE_TYPE = MessageType.USER_UPDATE_ERROR;
	protected final UserUpdateRequest.Body requestBody;

	public UserUpdateError(AgisMediaException agisMediaException, long requestId, UserUpdateRequest.Body requestBody) {
		super(MESSAGE_TYPE, agisMediaException, requestId);
		this.requestBody = requestBody;
	}

	public UserUpdateError(SQLException sqlException, long requestId, UserUpdateRequest.Body requestBody) {
		super(MESSAGE_TYPE, sqlException, requestId);
		this.requestBody = requestBody;
	}

	public static UserUpdateError fromValue(byte[] value) {
		String s = ControlMessage.toJavaString(value);
		return GSON.fromJson(s, UserUpdateError.class);
	}

	public UserUpdateRequest.Body getRequestBody() {
		return requestBody;
	}

}
