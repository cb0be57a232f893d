/*
 * Client request for every stream of one group, identified by the group id in a nested Body. The
 * long-taking constructor wraps the id and delegates to the Body-taking constructor, which sets
 * the message type. fromValue rebuilds the request from received bytes.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

/**
 * Fetch all the Streams from a Group.
 * 
 * message type:  Client --> Server
 */
public class GroupGetStreamsRequest extends RequestMessage {

    protected final Body body;

    public GroupGetStreamsRequest(final long groupId) {
        this(new Body(groupId));
    }

    public GroupGetStreamsRequest(final Body body) {
        super(MessageType.GROUP_GET_STREAMS_REQUEST);
        this.body = body;
    }

    /**
     * Decodes the bytes as text and maps that JSON onto this class through the shared Gson
     * instance.
     */
    public static GroupGetStreamsRequest fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupGetStreamsRequest.class);
    }

    public Body getBody() {
        return this.body;
    }

    /**
     * Single-field payload, also stored by GroupGetStreamsError when the fetch fails.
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
