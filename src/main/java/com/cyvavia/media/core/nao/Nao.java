/*
 * Base for the request senders in this package; it holds the one network client that each subclass
 * writes its requests to.
 */
package com.cyvavia.media.core.nao;

import com.cyvavia.media.core.network.client.NetworkClient;

class Nao {
    protected final NetworkClient networkClient;

    public Nao(NetworkClient networkClient) {
        this.networkClient = networkClient;
    }

    public NetworkClient getNetworkClient() {
        return networkClient;
    }
}
