/*
 * Client request for all members of one group, identified by the group id held in a nested Body.
 * The long-taking constructor wraps the id and delegates to the Body-taking constructor, which
 * sets the message type. fromValue rebuilds the request from received bytes.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

/**
 * Fetch all the members of a Group.
 *
 * message type:  Client --> Server
 */
public class GroupGetMembersRequest extends RequestMessage {

    protected final Body body;

    public GroupGetMembersRequest(final long groupId) {
        this(new Body(groupId));
    }

    public GroupGetMembersRequest(final Body body) {
        super(MessageType.GROUP_GET_MEMBERS_REQUEST);
        this.body = body;
    }

    /**
     * Decodes the bytes as text, then maps the JSON onto this class through the shared Gson
     * instance.
     */
    public static GroupGetMembersRequest fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupGetMembersRequest.class);
    }

    public Body getBody() {
        return this.body;
    }

    /**
     * Single-field payload that GroupGetMembersError also stores on failure.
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
