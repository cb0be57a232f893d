/*
 * Logout request for the user with a given id, wrapped in a Body that UserLogoutError echoes back
 * when the logout fails.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class UserLogoutRequest extends RequestMessage {
    public static class Body {
        protected final long userId;

        /**
         * Any long is accepted; the id is not validated here.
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
     * Builds the Body and delegates, so the type is set by one constructor.
     */
    public UserLogoutRequest(long userId) {
        this(new Body(userId));
    }

    public UserLogoutRequest(Body body) {
        super(MessageType.USER_LOGOUT_REQUEST);

        this.body = body;
    }

    public static UserLogoutRequest fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserLogoutRequest.class);
    }

    public Body getBody() {
        return body;
    }
}
