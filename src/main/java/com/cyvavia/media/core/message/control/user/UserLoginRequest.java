/*
 * Login request carrying a username and password in a nested Body, which UserLoginError holds when
 * the login fails; fromValue rebuilds it from received bytes with Gson.
 */
package com.cyvavia.media.core.message.control.user;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class UserLoginRequest extends RequestMessage {
    public static class Body {
        protected final String username;
        /**
         * The constructor and getPassword pass the same array along uncopied, so clearing it
         * through one reference clears it everywhere.
         */
        protected final char[] password;

        public Body(String username, char[] password) {
            this.username = username;
            this.password = password;
        }

        public char[] getPassword() {
            return password;
        }

        public String getUsername() {
            return username;
        }
    }

    protected final Body body;

    public UserLoginRequest(Body body) {
        super(MessageType.USER_LOGIN_REQUEST);

        this.body = body;
    }

    /**
     * Wraps the two values in a Body and delegates.
     */
    public UserLoginRequest(String username, char[] password) {
        this(new Body(username, password));
    }

    public static UserLoginRequest fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), UserLoginRequest.class);
    }

    public Body getBody() {
        return body;
    }
}
