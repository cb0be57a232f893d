/*
 * Server reply that confirms a group deletion, returning the deleted Group along with the id of
 * the request it answers. The constructor builds it when sending, and fromValue builds it when
 * receiving.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.group.Group;

/**
 * Response to GroupDeleteRequest.
 *
 * message direction:  Client <-- Server
 */
public class GroupDeleteResponse extends ResponseMessage {

    protected final Group group;

    /**
     * The request id goes to the superclass with the delete-response type; the Group is stored
     * exactly as passed.
     */
    public GroupDeleteResponse(final long requestId, final Group group) {
        super(MessageType.GROUP_DELETE_RESPONSE, requestId);
        this.group = group;
    }

    public static GroupDeleteResponse fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupDeleteResponse.class);
    }

    public Group getGroup() {
        return this.group;
    }

}
