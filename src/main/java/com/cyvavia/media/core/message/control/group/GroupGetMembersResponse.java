/*
 * Server reply listing the members of one group as User objects, together with the group id and
 * the id of the request it answers. fromValue rebuilds the reply from received bytes using the
 * shared Gson instance.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.user.User;

import java.util.List;

/**
 * Response to GroupGetMembersRequest.
 *
 * message direction:  Client <-- Server
 */
public class GroupGetMembersResponse extends ResponseMessage {

    protected final long groupId;
    protected final List<User> members;

    /**
     * The members list is stored as the same reference it was given, not a copy, so changes the
     * caller makes to it afterwards show through getMembers.
     */
    public GroupGetMembersResponse(final long requestId, final long groupId, final List<User> members) {
        super(MessageType.GROUP_GET_MEMBERS_RESPONSE, requestId);
        this.groupId = groupId;
        this.members = members;
    }

    public static GroupGetMembersResponse fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupGetMembersResponse.class);
    }

    public long getGroupId() {
        return this.groupId;
    }

    public List<User> getMembers() {
        return this.members;
    }

}
