/*
 * Successful reply to a user creation request, carrying the request's transmission number, the
 * created User and the list of group ids.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.user.User;

import java.util.List;

public class UserCreateResponse extends ResponseMessage {
    protected final User user;
    protected final List<Long> groupIds;

    /**
     * User and list are stored by reference without checks; the list is the caller's own, so later
     * changes to it show through getGroupIds.
     */
    public UserCreateResponse(long requestTransmissionNumber, User user, List<Long> groupIds) {
        super(MessageType.USER_CREATE_RESPONSE, requestTransmissionNumber);

        this.user = user;
        this.groupIds = groupIds;
    }

    public static UserCreateResponse fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserCreateResponse.class);
    }

    public List<Long> getGroupIds() {
        return groupIds;
    }

    public User getUser() {
        return user;
    }
}
