/*
 * Error reply to a stream-removal request, built from either an AgisMediaException or an
 * SQLException. Both constructors give ControlError the same GROUP_REMOVE_STREAM_ERROR type and
 * the request id, and both keep the failed request's Body, so the group and stream ids travel with
 * the error. fromValue parses the error back from JSON bytes.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class GroupRemoveStreamError extends ControlError {

	private static final MessageType MESSAGE_TYPE = MessageType.GROUP_REMOVE_STREAM_ERROR;
	
	/**
	 * Same Body type the request carried, so its getters read the original group and stream ids.
	 */
	protected final GroupRemoveStreamRequest.Body requestBody;
	
	public GroupRemoveStreamError(final AgisMediaException exception, final long requestId, GroupRemoveStreamRequest.Body requestBody) {
		super(MESSAGE_TYPE, exception, requestId);
		this.requestBody = requestBody;
	}
	
	public GroupRemoveStreamError(final SQLException exception, final long requestId, GroupRemoveStreamRequest.Body requestBody) {
		super(MESSAGE_TYPE, exception, requestId);
		this.requestBody = requestBody;
	}
	
	public static GroupRemoveStreamError fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, GroupRemoveStreamError.class);
	}
	
	public GroupRemoveStreamRequest.Body getRequestBody() {
		return requestBody;
	}
	
}
