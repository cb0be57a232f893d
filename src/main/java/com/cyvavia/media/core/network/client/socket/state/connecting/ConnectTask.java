/*
 * Runs one connection attempt for a socket client as a task. handleRun checks that the client is
 * connecting and tells the handler and then the notifier. It then calls connect, which takes the
 * host, port, timeout and platform type from the owning ConnectingState's input, stores them on
 * the client and connects the client's current socket. On success handleConnect runs. An
 * IllegalArgumentException or an IOException is reported to the handler and notifier with the
 * error and passed to the matching handleException overload, unless the task was cancelled. The
 * thread carries the class name during the run.
 */
package com.cyvavia.media.core.network.client.socket.state.connecting;

import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.core.network.client.NetworkClientNotifier;
import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.core.network.client.socket.state.SocketClientTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.logging.Logger;

/**
 * Connect socket
 *
 *
 */
public abstract class ConnectTask extends SocketClientTask {

    private final static Logger logger = Logger.getLogger(ConnectTask.class.getName());

    protected final ConnectingState state;

    public ConnectTask(SocketClient networkClient, ConnectingState state) {
        super(networkClient);
        this.state = state;
        return;
    }

    protected void connect() throws IOException {
        // The state's input must be set before the task runs; while it is null, the next line
        // throws a NullPointerException that neither catch handles.
        ConnectingStateInput connectingStateInput = state.getInput();

        networkClient.setPlatformType(connectingStateInput.getPlatformType());
        // The timeout is in milliseconds, as Socket.connect takes it; there 0 means wait without
        // limit and a negative value throws IllegalArgumentException.
        networkClient.setConnectTimeout(connectingStateInput.getTimeout());

        String hostname = connectingStateInput.getHostname();
        int port = connectingStateInput.getPort();
        // The constructor tries to resolve the name at once; a name that cannot be resolved does
        // not throw here, but connect then fails with an IOException.
        InetSocketAddress remoteAddress = new InetSocketAddress(hostname, port);
        networkClient.setRemoteAddress(remoteAddress);
        // Waits at most the configured timeout for the connection to be made.
        networkClient.getSocket().connect(remoteAddress, connectingStateInput.getTimeout());

        return;
    }

    protected abstract void handleConnect();

    protected abstract void handleException(IOException e);

    /**
     * Receives bad-argument errors, such as a port outside 0 to 65535 or a negative timeout.
     */
    protected abstract void handleException(IllegalArgumentException e);

    @Override
    public void handleRun() {
        logger.finer("ENTRY");

        Thread currentThread = Thread.currentThread();
        String originalName = currentThread.getName();
        currentThread.setName(ConnectTask.class.getSimpleName());

        NetworkClientHandler networkClientHandler = networkClient.getHandler();
        NetworkClientNotifier networkClientNotifier = networkClient.getNotifier();

        try {
            networkClient.verifyIsConnecting();
            networkClientHandler.handleConnecting(networkClient);
            networkClientNotifier.notifyConnecting(networkClient);
            connect();
            handleConnect();
        } catch (IllegalArgumentException e) {
            if (!isCancelled()) {
                networkClientHandler.handleConnecting(networkClient, e);
                networkClientNotifier.notifyConnecting(networkClient, e);
                handleException(e);
            }
        } catch (IOException e) {
            if (!isCancelled()) {
                networkClientHandler.handleConnecting(networkClient, e);
                networkClientNotifier.notifyConnecting(networkClient, e);
                handleException(e);
            }
        }

        currentThread.setName(originalName);

        logger.finer("EXIT");
        return;
    }

}
