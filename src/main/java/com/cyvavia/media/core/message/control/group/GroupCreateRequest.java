/*
 * Client request to create a group. Its payload is a nested Body holding the owner id and the
 * group name. Callers either pass those two values or a prebuilt Body. Both routes end in the
 * Body-taking constructor, and fromValue rebuilds the message from received bytes.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

/**
 * Create a Group.
 * 
 * message type:  Client --> Server
 */
public class GroupCreateRequest extends RequestMessage {

    protected final Body body;

    /**
     * Wraps the two values in a new Body and delegates, so the message type is set in one place
     * only.
     */
    public GroupCreateRequest(final long ownerId, final String groupName) {
        this(new Body(ownerId, groupName));
    }

    public GroupCreateRequest(final Body body) {
        super(MessageType.GROUP_CREATE_REQUEST);
        this.body = body;
    }

    /**
     * Decodes the bytes to text with the inherited helper and parses the JSON with the shared Gson
     * instance.
     */
    public static GroupCreateRequest fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupCreateRequest.class);
    }

    public Body getBody() {
        return this.body;
    }

    /**
     * GroupCreateError also stores this object, so a failed creation returns exactly the owner id
     * and name that were requested.
     */
    public static class Body {
        protected final long ownerId;
        protected final String groupName;
        public Body(final long ownerId, final String groupName) {
            this.ownerId = ownerId;
            this.groupName = groupName;
        }
        public String getGroupName() {
            return this.groupName;
        }
        public long getOwnerId() {
            return this.ownerId;
        }
    }

}
