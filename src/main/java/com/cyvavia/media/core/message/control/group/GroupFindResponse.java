/*
 * Server reply to a find-by-name lookup, carrying the found Group and the id of the request it
 * answers. fromValue parses received bytes back into it.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.group.Group;

/**
 * Response to GroupFindRequest.
 *
 * message direction:  Client <-- Server
 */
public class GroupFindResponse extends ResponseMessage {

    protected final Group group;

    /**
     * Sets the find-response type on the superclass along with the request id; the Group is stored
     * as given.
     */
    public GroupFindResponse(final long requestId, final Group group) {
        super(MessageType.GROUP_FIND_RESPONSE, requestId);
        this.group = group;
    }

    public static GroupFindResponse fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupFindResponse.class);
    }

    public Group getGroup() {
        return this.group;
    }

}
