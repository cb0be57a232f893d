/*
 * Client request to delete one group, identified by an id held in a nested Body. The long-taking
 * constructor wraps the id and delegates to the Body-taking one, which sets the message type.
 * fromValue rebuilds the request from received bytes.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

/**
 * Delete a Group.
 *
 * message type:  Client --> Server
 */
public class GroupDeleteRequest extends RequestMessage {

    protected final Body body;

    /**
     * Convenience form: new GroupDeleteRequest(42L) is equivalent to new GroupDeleteRequest(new
     * Body(42L)).
     */
    public GroupDeleteRequest(final long groupId) {
        this(new Body(groupId));
    }

    public GroupDeleteRequest(final Body body) {
        super(MessageType.GROUP_DELETE_REQUEST);
        this.body = body;
    }

    public static GroupDeleteRequest fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupDeleteRequest.class);
    }

    public Body getBody() {
        return this.body;
    }

    /**
     * Single-field payload that GroupDeleteError stores when a deletion fails.
     */
    public static class Body {
        protected final long groupId;
        public Body(final long groupId) {
            this.groupId = groupId;
        }
        public long getGroupId() {
            return this.groupId;
        }
    }

}
