/*
 * Client request to look up a group by name, with the name stored in a nested Body. The String
 * constructor wraps the name and delegates to the Body constructor, which sets the find-request
 * message type.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

/**
 * Find a Group by name.
 *
 * message type:  Client --> Server
 */
public class GroupFindRequest extends RequestMessage {

    protected final Body body;

    public GroupFindRequest(final Body body) {
        super(MessageType.GROUP_FIND_REQUEST);
        this.body = body;
    }

    public GroupFindRequest(final String groupName) {
        this(new Body(groupName));
    }

    /**
     * Rebuilds the request from received bytes through the inherited text conversion and Gson.
     */
    public static GroupFindRequest fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupFindRequest.class);
    }

    public Body getBody() {
        return this.body;
    }

    /**
     * Holds only the name. GroupFindError keeps this same object when the lookup fails.
     */
    public static class Body {
        protected final String groupName;
        public Body(final String groupName) {
            this.groupName = groupName;
        }
        public String getGroupName() {
            return this.groupName;
        }
    }

}
