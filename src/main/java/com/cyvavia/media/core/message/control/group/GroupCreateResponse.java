/*
 * Server reply to a successful group creation. It pairs the created Group with an owner id and the
 * id of the request being answered. fromValue turns received bytes back into this object through
 * the shared Gson instance.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.group.Group;

/**
 * Response to GroupCreateRequest.
 * 
 * message type:  Client <-- Server
 */
public class GroupCreateResponse extends ResponseMessage {

    protected final long ownerId;
    protected final Group group;

    /**
     * The request id and the create-response type go to the superclass, while the owner id and the
     * group are kept only here.
     */
    public GroupCreateResponse(final long requestId, final long ownerId, final Group group) {
        super(MessageType.GROUP_CREATE_RESPONSE, requestId);
        this.ownerId = ownerId;
        this.group = group;
    }

    public static GroupCreateResponse fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupCreateResponse.class);
    }

    public Group getGroup() {
        return this.group;
    }

    public long getOwnerId() {
        return this.ownerId;
    }

}
