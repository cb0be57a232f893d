/*
 * Opening request a client sends on connect. Its Body records the sending machine's wall-clock
 * time and ApiVersion.CURRENT when it is built, plus the application type, keep-alive settings and
 * platform the caller supplies. The three-argument constructor only builds that Body and delegates
 * to the Body constructor, which tags CLIENT_CONNECT_REQUEST. fromValue rebuilds the message from
 * bytes through GSON.
 */
package com.cyvavia.media.core.message.control.client;

import com.cyvavia.media.core.api.ApiVersion;
import com.cyvavia.media.core.api.ApplicationType;
import com.cyvavia.media.core.api.KeepAlive;
import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class ClientConnectRequest extends RequestMessage {

    public static class Body {

        /**
         * Milliseconds since the epoch on the sending machine. A receiver's clock may differ, so
         * any comparison across hosts includes that skew.
         */
        protected final long requestTimeMillis;

        protected final ApiVersion apiVersion;

        private final ApplicationType applicationType;

        protected final KeepAlive keepAlive;

        protected final PlatformType platformType;

        public Body(ApplicationType applicationType, KeepAlive keepAlive, PlatformType platformType) {
            // These two values come from the clock and a constant, not from arguments. Gson
            // decoding does not run this constructor because Body has no no-argument constructor,
            // so a decoded Body keeps the sender's time and version rather than the receiver's.
            this.requestTimeMillis = System.currentTimeMillis();
            this.apiVersion = ApiVersion.CURRENT;

            this.applicationType = applicationType;
            this.keepAlive = keepAlive;
            this.platformType = platformType;
        }

        public ApiVersion getApiVersion() {
            return apiVersion;
        }

        public ApplicationType getApplicationType() {
            return applicationType;
        }

        public KeepAlive getKeepAlive() {
            return keepAlive;
        }

        public PlatformType getPlatformType() {
            return platformType;
        }

        public long getRequestTimeMillis() {
            return requestTimeMillis;
        }
    }

    protected final Body body;

    public ClientConnectRequest(ApplicationType applicationType, KeepAlive keepAlive,
            PlatformType platformType) {
        this(new Body(applicationType, keepAlive, platformType));
    }

    public ClientConnectRequest(Body body) {
        super(MessageType.CLIENT_CONNECT_REQUEST);
        this.body = body;
    }

    public static ClientConnectRequest fromValue(byte[] value) {
        String stringValue = ControlMessage.toJavaString(value);

        return GSON.fromJson(stringValue, ClientConnectRequest.class);
    }

    public Body getBody() {
        return body;
    }
}
