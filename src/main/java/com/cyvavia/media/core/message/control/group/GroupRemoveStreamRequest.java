/*
 * Request to remove one stream from one group. The ids live in a nested Body, which
 * GroupRemoveStreamError reuses to echo the request back, and fromValue decodes an instance from
 * JSON bytes.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class GroupRemoveStreamRequest extends RequestMessage {

	protected final Body body;
	
	/**
	 * Builds the Body and delegates, so both constructors set the GROUP_REMOVE_STREAM_REQUEST type
	 * in the same place.
	 */
	public GroupRemoveStreamRequest(long groupId, long streamId) {
		this(new Body(groupId, streamId));
	}
	
	public GroupRemoveStreamRequest(Body body) {
		super(MessageType.GROUP_REMOVE_STREAM_REQUEST);
		this.body = body;
	}
	
	public static GroupRemoveStreamRequest fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, GroupRemoveStreamRequest.class);
	}
	
	public Body getBody() {
		return body;
	}

	public static class Body {
		
		protected final long groupId;
		protected final long streamId;
		
		public Body(long groupId, long streamId) {
			this.groupId = groupId;
			this.streamId = streamId;
		}
		
		public long getGroupId() {
			return groupId;
		}
		
		public long getStreamId() {
			return streamId;
		}
	}
	
}
