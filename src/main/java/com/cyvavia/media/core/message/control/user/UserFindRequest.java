/*
 * Request to look up a user by username; the name sits in a Body that UserFindError echoes back on
 * failure.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class UserFindRequest extends RequestMessage {
    public static class Body {
        protected final String username;

        /**
         * The username is stored as given; null or empty names are not checked here.
         */
        public Body(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }
    }

    protected final Body body;

    public UserFindRequest(Body body) {
        super(MessageType.USER_FIND_REQUEST);

        this.body = body;
    }

    /**
     * Builds the Body, then delegates to the Body constructor.
     */
    public UserFindRequest(String username) {
        this(new Body(username));
    }

    public static UserFindRequest fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserFindRequest.class);
    }

    public Body getBody() {
        return body;
    }
}
