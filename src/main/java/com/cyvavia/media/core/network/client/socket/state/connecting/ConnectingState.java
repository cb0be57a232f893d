/*
 * The socket client's connecting state. action resets the status to CONNECTING, puts in a fresh
 * Socket and starts the ConnectTask. The task's hooks and close() change the shared atomic status.
 * When the task exits, handleExit reads the status and enters the connected, reconnecting or
 * closing state. The hooks use compare-and-set, so a CLOSING status set by close() is not
 * overwritten by a later connect error. setInput must supply a ConnectingStateInput before action,
 * because the task reads it. While connecting, accept, connect and write fail with an IOException.
 */
package com.cyvavia.media.core.network.client.socket.state.connecting;

import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.core.network.client.socket.state.SocketClientState;
import com.cyvavia.media.util.statemachine.StateInput;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connecting state and connect to given hostname and port using Socket
 *
 *
 */
public class ConnectingState extends SocketClientState {

    private final static Logger logger = Logger.getLogger(ConnectingState.class.getName());

    protected final ConnectTask connectTask = new ConnectTask(networkClient, this) {
        @Override
        public void handleConnect() {
            logger.finer("ENTRY");
            logger.finer("EXIT");
            return;
        }

        @Override
        public void handleException(IOException e) {
            logger.finer("ENTRY");
            // For example, a refused connection raises a ConnectException, an IOException, and
            // CONNECTING becomes RECONNECTING.
            atomicStatus.compareAndSet(Status.CONNECTING, Status.RECONNECTING);
            logger.finer("EXIT");
            return;
        }

        @Override
        public void handleException(IllegalArgumentException e) {
            logger.finer("ENTRY");
            logger.log(Level.SEVERE, null, e);
            // An invalid address cannot succeed on retry, so the attempt ends in the closing state.
            atomicStatus.compareAndSet(Status.CONNECTING, Status.CLOSING);
            logger.finer("EXIT");
            return;
        }

        @Override
        public void handleExit() {
            ConnectingState.this.handleExit();
            return;
        }
    };
    /**
     * Null until setInput is called; ConnectTask reads it through getInput.
     */
    protected ConnectingStateInput input = null;
    protected final AtomicReference<Status> atomicStatus = new AtomicReference<>(Status.CONNECTING);
    private void handleExit() {
        // A successful attempt leaves the status at CONNECTING, so that case leads to the
        // connected state.
        switch (atomicStatus.get()) {
            case CLOSING:
                networkClient.enterClosingState();
                break;
            case CONNECTING:
                networkClient.enterConnectedState();
                break;
            case RECONNECTING:
                networkClient.enterReconnectingState();
                break;
            default:
                break;
        }
        return;
    }

    public ConnectingState(SocketClient networkClient) {
        super(networkClient);
        return;
    }

    @Override
    public void accept() throws IOException {
        logger.finer("ENTRY");
        throw new IOException("NetworkClient is connecting");
    }

    @Override
    public void action() {
        logger.finer("ENTRY");

        try {
            // Reset on every entry, because an earlier attempt may have left RECONNECTING or
            // CLOSING.
            atomicStatus.set(Status.CONNECTING);
            // A Socket cannot connect again once it has been connected or closed, so each attempt
            // gets a new one.
            renewSocket();
            connectTask.start();
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, null, e);
        }

        logger.finer("EXIT");
        return;
    }

    /**
     * Closing the socket makes a connect that is blocked on it fail at once. If cancel marked the
     * task as cancelled, that failure is then not reported. Returns what cancel returned.
     */
    protected boolean cancelConnectTask() {
        logger.finer("ENTRY");
        boolean result = false;

        if (connectTask != null) {
            try {
                result = connectTask.cancel();
                networkClient.getSocket().close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, null, e);
            }
        }

        logger.finer("EXIT");
        return result;
    }

    @Override
    public void close() {
        logger.finer("ENTRY");
        // Set before the cancel, so the task's exit enters the closing state and the hooks'
        // compare-and-set leaves this value in place.
        atomicStatus.set(Status.CLOSING);
        cancelConnectTask();
        logger.finer("EXIT");
        return;
    }

    @Override
    public void connect(String hostname, int port, int timeout, PlatformType platformType) throws IOException {
        logger.finer("ENTRY");
        throw new IOException("NetworkClient is connecting");
    }

    public ConnectingStateInput getInput() {
        return input;
    }

    protected void renewSocket() {
        try {
            // A failure to close the old socket is only logged, so the new socket is installed
            // anyway.
            networkClient.getSocket().close();
        } catch (IOException e) {
            logger.log(Level.SEVERE, null, e);
        }
        Socket socket = new Socket();
        networkClient.setSocket(socket);
        return;
    }

    @Override
    public void setInput(StateInput input) {
        // Any other StateInput type throws a ClassCastException here.
        this.input = (ConnectingStateInput) input;
        return;
    }

    @Override
    public void write(Message message) throws IOException {
        logger.finer("ENTRY");
        throw new IOException("NetworkClient is connecting");
    }

    /**
     * Chooses which state handleExit enters after the task ends.
     */
    protected enum Status {
        CONNECTING, RECONNECTING, CLOSING
    }

}
