/*
 * Request to create a user from a username, display name, password and a list of group ids; the
 * four values live in a nested Body, which UserCreateError holds when creation fails, and
 * fromValue rebuilds the whole request from received bytes via Gson.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

import java.util.List;

public class UserCreateRequest extends RequestMessage {
    public static class Body {
        protected final String username;
        protected final String displayName;
        /**
         * The constructor and getPassword hand the same array through uncopied, so clearing it
         * through one reference clears it for every holder.
         */
        protected final char[] password;
        /**
         * Stored as passed; null or empty lists are not rejected here.
         */
        protected final List<Long> groupIds;

        public Body(String username, String displayName, char[] password, List<Long> groupIds) {
            this.username = username;
            this.displayName = displayName;
            this.password = password;
            this.groupIds = groupIds;
        }

        public String getDisplayName() {
            return displayName;
        }

        public List<Long> getGroupIds() {
            return groupIds;
        }

        public char[] getPassword() {
            return password;
        }

        public String getUsername() {
            return username;
        }
    }

    protected final Body body;

    public UserCreateRequest(Body body) {
        super(MessageType.USER_CREATE_REQUEST);

        this.body = body;
    }

    public UserCreateRequest(String username, String displayName, char[] password, List<Long> groupIds) {
        this(new Body(username, displayName, password, groupIds));
    }

    public static UserCreateRequest fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserCreateRequest.class);
    }

    public Body getBody() {
        return body;
    }
}
