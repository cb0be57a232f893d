/*
 * Reply to a stream-removal request: the superclass holds the request id that pairs it with its
 * request, this class adds the group and stream ids, and fromValue parses it from JSON bytes via
 * ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;

public class GroupRemoveStreamResponse extends ResponseMessage {

	protected final long groupId;
	protected final long streamId;
	
	/**
	 * The arguments are requestId, then groupId, then streamId; all three are long, so values
	 * passed in the wrong order still compile.
	 */
	public GroupRemoveStreamResponse(final long requestId, final long groupId, final long streamId) {
		super(MessageType.GROUP_REMOVE_STREAM_RESPONSE, requestId);
		this.groupId = groupId;
		this.streamId = streamId;
	}
	
	public static GroupRemoveStreamResponse fromValue(byte[] responseAsValue) {
		String str = ControlMessage.toJavaString(responseAsValue);
		return ControlMessage.GSON.fromJson(str, GroupRemoveStreamResponse.class);
	}
	
	public long getGroupId() {
		return groupId;
	}
	
	public long getStreamId() {
		return streamId;
	}
	
}
