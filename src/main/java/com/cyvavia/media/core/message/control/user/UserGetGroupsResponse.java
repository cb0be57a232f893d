/*
 * Successful reply listing a user's groups: the request's transmission number, the user id the
 * list belongs to and the Group objects themselves.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.group.Group;

import java.util.List;

public class UserGetGroupsResponse extends ResponseMessage {
    protected final long userId;
    protected final List<Group> groups;

    /**
     * The list is stored by reference, so changes the caller makes to it later show through
     * getGroups; an empty list is kept as is.
     */
    public UserGetGroupsResponse(long requestTransmissionNumber, long userId, List<Group> groups) {
        super(MessageType.USER_GET_GROUPS_RESPONSE, requestTransmissionNumber);

        this.userId = userId;
        this.groups = groups;
    }

    public static UserGetGroupsResponse fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserGetGroupsResponse.class);
    }

    public List<Group> getGroups() {
        return groups;
    }

    public long getUserId() {
        return userId;
    }
}
