/*
 * Sends the requests for a client connection: connect, keep-alive and close, with or without a
 * reason. Each call writes one request on the shared network client and returns without reading a
 * reply.
 */
package com.cyvavia.media.core.nao;

import com.cyvavia.media.core.api.ApplicationType;
import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.message.control.client.ClientCloseRequest;
import com.cyvavia.media.core.message.control.client.ClientConnectRequest;
import com.cyvavia.media.core.message.control.client.ClientKeepAliveRequest;
import com.cyvavia.media.core.network.client.NetworkClient;

import java.io.IOException;

public class ClientNao extends Nao {

    public ClientNao(NetworkClient networkClient) {
        super(networkClient);
    }

    public void close() throws IOException {
        ClientCloseRequest request = new ClientCloseRequest();
        networkClient.write(request);
    }

    public void close(ClientCloseRequest.Reason reason) throws IOException {
        ClientCloseRequest request = new ClientCloseRequest(reason);
        networkClient.write(request);
    }

    public void connect(ApplicationType applicationType, PlatformType platformType) throws IOException {
        // The keep-alive value is read from the network client when this is called and is sent
        // inside the connect request.
        ClientConnectRequest request = new ClientConnectRequest(applicationType, networkClient.getKeepAlive(), platformType);
        networkClient.write(request);
    }

    public void keepAlive() throws IOException {
        ClientKeepAliveRequest request = new ClientKeepAliveRequest();
        networkClient.write(request);
    }
}
