/*
 * Success reply to an add-member request. It answers the request id with the group id and the
 * added User under GROUP_ADD_MEMBER_RESPONSE, whereas the archive response returns a whole Group.
 * fromValue decodes bytes via GSON.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.user.User;

public class GroupAddMemberResponse extends ResponseMessage {

    protected final long groupId;

    protected final User member;

    public GroupAddMemberResponse(long requestId, long groupId, User member) {
        super(MessageType.GROUP_ADD_MEMBER_RESPONSE, requestId);
        this.groupId = groupId;
        this.member = member;
    }

    public static GroupAddMemberResponse fromValue(byte[] value) {
        String stringValue = ControlMessage.toJavaString(value);

        return GSON.fromJson(stringValue, GroupAddMemberResponse.class);
    }

    public long getGroupId() {
        return groupId;
    }

    public User getMember() {
        return member;
    }
}
