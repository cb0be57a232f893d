/*
 * Notification, with no request id, that names a group and a stream by their ids; fromValue turns
 * JSON bytes back into an instance via ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.NotificationMessage;

public class GroupRemoveStreamNotification extends NotificationMessage {

	protected final long groupId;
	protected final long streamId;
	
	public GroupRemoveStreamNotification(long groupId, long streamId) {
		super(MessageType.GROUP_REMOVE_STREAM_NOTIFICATION);
		this.groupId = groupId;
		this.streamId = streamId;
	}
	
	public static GroupRemoveStreamNotification fromValue(byte[] value) {
		String str = ControlMessage.toJavaString(value);
		return ControlMessage.GSON.fromJson(str, GroupRemoveStreamNotification.class);
	}
	
	public long getGroupId() {
		return groupId;
	}
	
	public long getStreamId() {
		return streamId;
	}
	
}
