/*
 * Request to delete the user with a given id, wrapped in a Body that UserDeleteError keeps when
 * the deletion fails.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class UserDeleteRequest extends RequestMessage {
    public static class Body {
        protected final long userId;

        /**
         * Any long is accepted; the id is not checked here.
         */
        public Body(long userId) {
            this.userId = userId;
        }

        public long getUserId() {
            return userId;
        }
    }

    protected final Body body;

    /**
     * Shortcut that builds the Body and delegates, so the message type is set in one place.
     */
    public UserDeleteRequest(long userId) {
        this(new Body(userId));
    }

    public UserDeleteRequest(Body body) {
        super(MessageType.USER_DELETE_REQUEST);

        this.body = body;
    }

    public static UserDeleteRequest fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserDeleteRequest.class);
    }

    public Body getBody() {
        return body;
    }
}
