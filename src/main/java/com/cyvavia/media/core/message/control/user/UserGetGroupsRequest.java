/*
 * Request for the groups of the user with a given id; the id is wrapped in a Body that
 * UserGetGroupsError keeps on failure.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class UserGetGroupsRequest extends RequestMessage {
    public static class Body {
        /**
         * Public, so the id can be read directly as well as through getUserId.
         */
        public final long userId;

        public Body(long userId) {
            this.userId = userId;
        }

        public long getUserId() {
            return userId;
        }
    }

    protected final Body body;

    /**
     * Builds the Body and delegates, keeping the type in one constructor.
     */
    public UserGetGroupsRequest(long userId) {
        this(new Body(userId));
    }

    public UserGetGroupsRequest(Body body) {
        super(MessageType.USER_GET_GROUPS_REQUEST);

        this.body = body;
    }

    public static UserGetGroupsRequest fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserGetGroupsRequest.class);
    }

    public Body getBody() {
        return body;
    }
}
