/*
 * Request to apply a GroupUpdate to the group with the given id. Both values sit in a nested Body,
 * which GroupUpdateError copies back on failure, and fromValue decodes an instance from JSON bytes
 * via ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;
import com.cyvavia.media.core.pojo.group.GroupUpdate;

public class GroupUpdateRequest extends RequestMessage {

	protected final Body body;
	
	/**
	 * Builds the Body and delegates, so the GROUP_UPDATE_REQUEST type is set in one place.
	 */
	public GroupUpdateRequest(long groupId, GroupUpdate groupUpdate) {
		this(new Body(groupId, groupUpdate));
	}
	
	public GroupUpdateRequest(Body body) {
		super(MessageType.GROUP_UPDATE_REQUEST);
		this.body = body;
	}
	
	public static GroupUpdateRequest fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, GroupUpdateRequest.class);
	}
	
	public Body getBody() {
		return body;
	}

	public static class Body {
		
		protected final long groupId;
		protected final GroupUpdate groupUpdate;
		
		public Body(long groupId, GroupUpdate groupUpdate) {
			this.groupId = groupId;
			this.groupUpdate = groupUpdate;
		}
		
		public long getGroupId() {
			return groupId;
		}
		
		public GroupUpdate getGroupUpdate() {
			return groupUpdate;
		}
	}
	
}
