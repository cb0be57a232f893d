/*
 * Client request for every archive of one group, identified by the group id in a nested Body. The
 * long-taking constructor wraps the id and delegates to the Body-taking constructor, which sets
 * the message type. fromValue rebuilds the request from received bytes.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

/**
 * Fetch all the Archives from a Group.
 * 
 * message type:  Client --> Server
 */
public class GroupGetArchivesRequest extends RequestMessage {

    protected final Body body;

    public GroupGetArchivesRequest(final long groupId) {
        this(new Body(groupId));
    }

    public GroupGetArchivesRequest(final Body body) {
        super(MessageType.GROUP_GET_ARCHIVES_REQUEST);
        this.body = body;
    }

    /**
     * Decodes the bytes as text and maps that JSON onto this class through the shared Gson
     * instance.
     */
    public static GroupGetArchivesRequest fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupGetArchivesRequest.class);
    }

    public Body getBody() {
        return this.body;
    }

    /**
     * Single-field payload, also stored by GroupGetArchivesError when the fetch fails.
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
