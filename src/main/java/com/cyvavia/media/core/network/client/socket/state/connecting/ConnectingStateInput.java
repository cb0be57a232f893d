/*
 * Immutable holder for one connection attempt's parameters: host name, port, timeout in
 * milliseconds and platform type. ConnectingState keeps it as its input, and ConnectTask reads it
 * to build the remote address and connect. Values are stored as given; they are checked only where
 * InetSocketAddress and Socket.connect use them.
 */
package com.cyvavia.media.core.network.client.socket.state.connecting;

import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.util.statemachine.StateInput;

/**
 * Cache connection parameters
 *
 *
 */
public class ConnectingStateInput implements StateInput {

    protected final String hostname;
    protected final int port;
    protected final PlatformType platformType;
    protected final int timeout;

    public ConnectingStateInput(String hostname, int port, int timeout, PlatformType platformType) {
        this.hostname = hostname;
        this.port = port;
        this.platformType = platformType;
        this.timeout = timeout;
        return;
    }

    public String getHostname() {
        return hostname;
    }

    public PlatformType getPlatformType() {
        return platformType;
    }

    public int getPort() {
        return port;
    }

    public int getTimeout() {
        return timeout;
    }

}
