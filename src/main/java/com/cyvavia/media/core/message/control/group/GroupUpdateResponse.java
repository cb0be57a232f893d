/*
 * Reply to a group-update request: alongside the request id held by the superclass, it returns a
 * Group held as outdatedGroup and a GroupUpdate. fromValue parses it from JSON bytes through
 * ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.group.Group;
import com.cyvavia.media.core.pojo.group.GroupUpdate;

public class GroupUpdateResponse extends ResponseMessage {

	protected final Group outdatedGroup;
	protected final GroupUpdate groupUpdate;
	
	/**
	 * Stores both object references as passed, with no null check, so either getter can return
	 * null.
	 */
	public GroupUpdateResponse(final long requestId, final Group outdatedGroup, final GroupUpdate groupUpdate) {
		super(MessageType.GROUP_UPDATE_RESPONSE, requestId);
		this.outdatedGroup = outdatedGroup;
		this.groupUpdate = groupUpdate;
	}
	
	public static GroupUpdateResponse fromValue(byte[] responseAsValue) {
		String str = ControlMessage.toJavaString(responseAsValue);
		return ControlMessage.GSON.fromJson(str, GroupUpdateResponse.class);
	}
	
	public GroupUpdate getGroupUpdate() {
		return groupUpdate;
	}
	
	public Group getOutdatedGroup() {
		return outdatedGroup;
	}
	
}
