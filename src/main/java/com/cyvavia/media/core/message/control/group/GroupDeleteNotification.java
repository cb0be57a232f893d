/*
 * Server-to-client notice that a group was deleted, carrying the deleted Group itself. Unlike the
 * response types, its constructor takes no request id. It is passed to NotificationMessage with
 * only the notification type.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.NotificationMessage;
import com.cyvavia.media.core.pojo.group.Group;

/**
 * Group deletion notification.
 *
 * message direction:  Client <-- Server
 */
public class GroupDeleteNotification extends NotificationMessage {

    protected final Group group;

    public GroupDeleteNotification(final Group group) {
        super(MessageType.GROUP_DELETE_NOTIFICATION);
        this.group = group;
    }

    /**
     * Parses the received bytes as JSON into a notification using the shared Gson instance.
     */
    public static GroupDeleteNotification fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupDeleteNotification.class);
    }

    public Group getGroup() {
        return this.group;
    }

}
