package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.NotificationMessage;

/**
 * Group member removal notification.
 * 
 * message direction:  Client <-- Server
 */
public class GroupRemoveMemberNotification extends NotificationMessage {

    /**
     * Both ids are sent as plain numbers; unlike GroupDeleteNotification, this message carries no
     * Group object.
     */
    protected final long groupId;
    protected final long memberId;

    /**
     * @param groupId The id of the group
     * @param memberId The id of the removed member
     */
    public GroupRemoveMemberNotification(final long groupId, final long memberId) {
        // No request id is passed, so this message is not tied to any request.
        super(MessageType.GROUP_REMOVE_MEMBER_NOTIFICATION);
        this.groupId = groupId;
        this.memberId = memberId;
    }

    public static GroupRemoveMemberNotification fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupRemoveMemberNotification.class);
    }

    public long getGroupId() {
        return this.groupId;
    }

    public long getMemberId() {
        return this.memberId;
    }

}
