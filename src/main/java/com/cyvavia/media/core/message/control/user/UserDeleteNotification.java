/*
 * Notification of type USER_DELETE_NOTIFICATION carrying the User it concerns; unlike
 * UserDeleteResponse it has no request transmission number, since NotificationMessage takes only a
 * type.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.NotificationMessage;
import com.cyvavia.media.core.pojo.user.User;

public class UserDeleteNotification extends NotificationMessage {
    protected final User user;

    public UserDeleteNotification(User user) {
        super(MessageType.USER_DELETE_NOTIFICATION);

        this.user = user;
    }

    /**
     * Maps the JSON text from the bytes onto the user field.
     */
    public static UserDeleteNotification fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserDeleteNotification.class);
    }

    public User getUser() {
        return user;
    }
}
