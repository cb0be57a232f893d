/*
 * Successful reply to a login request, holding the request's transmission number and the User who
 * logged in.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.user.User;

public class UserLoginResponse extends ResponseMessage {
    protected final User user;

    /**
     * The number and the USER_LOGIN_RESPONSE type go to ResponseMessage; the user is stored
     * unchecked.
     */
    public UserLoginResponse(long requestTransmissionNumber, User user) {
        super(MessageType.USER_LOGIN_RESPONSE, requestTransmissionNumber);

        this.user = user;
    }

    public static UserLoginResponse fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserLoginResponse.class);
    }

    public User getUser() {
        return user;
    }
}
