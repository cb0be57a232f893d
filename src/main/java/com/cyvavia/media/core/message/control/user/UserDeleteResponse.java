/*
 * Successful reply to a user deletion request, pairing the request's transmission number with the
 * deleted User.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.user.User;

public class UserDeleteResponse extends ResponseMessage {
    protected final User user;

    /**
     * The transmission number is passed to ResponseMessage together with the USER_DELETE_RESPONSE
     * type; the user is stored as given.
     */
    public UserDeleteResponse(long requestTransmissionNumber, User user) {
        super(MessageType.USER_DELETE_RESPONSE, requestTransmissionNumber);

        this.user = user;
    }

    public static UserDeleteResponse fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserDeleteResponse.class);
    }

    public User getUser() {
        return user;
    }
}
