/*
 * Error reply to a group-update request, built from either an AgisMediaException or an
 * SQLException, with both constructors using the GROUP_UPDATE_ERROR type held in MESSAGE_TYPE. It
 * keeps the failed request's Body, so the group id and the attempted GroupUpdate are sent back
 * with the error, and fromValue parses it from JSON bytes.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class GroupUpdateError extends ControlError {

	/**
	 * Shared by both constructors so they always send the same type.
	 */
	private static final MessageType MESSAGE_TYPE = MessageType.GROUP_UPDATE_ERROR;
	
	protected final GroupUpdateRequest.Body requestBody;
	
	public GroupUpdateError(final AgisMediaException exception, final long requestId, GroupUpdateRequest.Body requestBody) {
		super(MESSAGE_TYPE, exception, requestId);
		this.requestBody = requestBody;
	}
	
	public GroupUpdateError(final SQLException exception, final long requestId, GroupUpdateRequest.Body requestBody) {
		super(MESSAGE_TYPE, exception, requestId);
		this.requestBody = requestBody;
	}
	
	public static GroupUpdateError fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, GroupUpdateError.class);
	}
	
	public GroupUpdateRequest.Body getRequestBody() {
		return requestBody;
	}
	
}
