/*
 * Describes a control request to remove one member from one group, with the group and member ids
 * held in a nested Body; fromValue rebuilds an instance by turning the bytes into a string with
 * ControlMessage.toJavaString and parsing that as JSON with ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class GroupRemoveMemberRequest extends RequestMessage {

	protected final Body body;
	
	/**
	 * Wraps the two ids in a new Body and delegates, so both constructors set the
	 * GROUP_REMOVE_MEMBER_REQUEST type in one place.
	 */
	public GroupRemoveMemberRequest(long groupId, long memberId) {
		this(new Body(groupId, memberId));
	}
	
	public GroupRemoveMemberRequest(Body body) {
		super(MessageType.GROUP_REMOVE_MEMBER_REQUEST);
		this.body = body;
	}
	
	public static GroupRemoveMemberRequest fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, GroupRemoveMemberRequest.class);
	}
	
	public Body getBody() {
		return body;
	}

	public static class Body {
		protected final long groupId;
		protected final long memberId;
		
		public Body(final long groupId, final long memberId) {
			this.groupId = groupId;
			this.memberId = memberId;
		}
		
		public long getGroupId() {
			return groupId;
		}
		
		public long getMemberId() {
			return memberId;
		}
	}

}
