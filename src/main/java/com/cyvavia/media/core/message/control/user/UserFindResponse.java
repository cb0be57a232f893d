/*
 * Successful reply to a user lookup, holding the request's transmission number and the User found.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.user.User;

public class UserFindResponse extends ResponseMessage {
    protected final User user;

    public UserFindResponse(long requestTransmissionNumber, User user) {
        super(MessageType.USER_FIND_RESPONSE, requestTransmissionNumber);

        this.user = user;
    }

    /**
     * ControlMessage.toJavaString turns the bytes into JSON text, which Gson maps onto this class,
     * including the nested User.
     */
    public static UserFindResponse fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserFindResponse.class);
    }

    public User getUser() {
        return user;
    }
}
