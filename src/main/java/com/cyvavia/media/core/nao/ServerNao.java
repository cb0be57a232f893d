/*
 * Sends server-wide requests for the time, the version and a shutdown, each with no arguments.
 * Each method writes one request on the shared network client and returns at once without reading
 * a reply.
 */
package com.cyvavia.media.core.nao;

import com.cyvavia.media.core.message.control.server.ServerGetTimeRequest;
import com.cyvavia.media.core.message.control.server.ServerGetVersionRequest;
import com.cyvavia.media.core.message.control.server.ServerShutdownRequest;
import com.cyvavia.media.core.network.client.NetworkClient;

import java.io.IOException;

public class ServerNao extends Nao {

    public ServerNao(NetworkClient networkClient) {
        super(networkClient);
    }

    public void getTime() throws IOException {
        ServerGetTimeRequest request = new ServerGetTimeRequest();
        networkClient.write(request);
    }

    public void getVersion() throws IOException {
        ServerGetVersionRequest request = new ServerGetVersionRequest();
        networkClient.write(request);
    }

    public void shutdown() throws IOException {
        ServerShutdownRequest request = new ServerShutdownRequest();
        networkClient.write(request);
    }
}
