/*
 * Notification, with no request id, that pairs a Group held as outdateGroup with a GroupUpdate;
 * fromValue rebuilds it from JSON bytes through ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.NotificationMessage;
import com.cyvavia.media.core.pojo.group.Group;
import com.cyvavia.media.core.pojo.group.GroupUpdate;

public class GroupUpdateNotification extends NotificationMessage {

	/**
	 * Spelled outdateGroup here but outdatedGroup in GroupUpdateResponse, so code that maps either
	 * message by field name must use each spelling.
	 */
	protected final Group outdateGroup;
	protected final GroupUpdate groupUpdate;
	
	public GroupUpdateNotification(Group outdateGroup, GroupUpdate groupUpdate) {
		super(MessageType.GROUP_UPDATE_NOTIFICATION);
		this.outdateGroup = outdateGroup;
		this.groupUpdate = groupUpdate;
	}
	
	public static GroupUpdateNotification fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, GroupUpdateNotification.class);
	}
	
	public GroupUpdate getGroupUpdate() {
		return groupUpdate;
	}
	
	public Group getOutdateGroup() {
		return outdateGroup;
	}
	
}
