/*
 * Reply to a member-removal request: the superclass holds the request id, this class adds the
 * group and member ids, and fromValue parses it back from JSON bytes through ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;

public class GroupRemoveMemberResponse extends ResponseMessage {

	protected final long groupId;
	protected final long memberId;
	
	/**
	 * The requestId ties this reply to the request it answers.
	 */
	public GroupRemoveMemberResponse(long requestId, long groupId, long memberId) {
		super(MessageType.GROUP_REMOVE_MEMBER_RESPONSE, requestId);
		this.groupId = groupId;
		this.memberId = memberId;
	}
	
	public static GroupRemoveMemberResponse fromValue(byte[] responseAsValue) {
		String str = ControlMessage.toJavaString(responseAsValue);
		return ControlMessage.GSON.fromJson(str, GroupRemoveMemberResponse.class);
	}
	
	public long getGroupId() {
		return groupId;
	}
	
	public long getMemberId() {
		return memberId;
	}

}
