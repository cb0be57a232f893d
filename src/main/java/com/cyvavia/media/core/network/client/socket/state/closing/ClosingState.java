/*
 * The socket client's closing state. action starts a CloseTask that closes the socket, and when
 * that task exits the client moves to its closed state. While the client is closing, accept,
 * connect and write fail with an IOException, and close does nothing because a close is already
 * under way. The task's success and error hooks only log, so callers learn the result of the close
 * only through the handler and notifier calls made inside CloseTask.
 */
package com.cyvavia.media.core.network.client.socket.state.closing;

import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.core.network.client.socket.state.SocketClientState;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Closing socket state
 *
 *
 */
public class ClosingState extends SocketClientState {

    private final static Logger logger = Logger.getLogger(ClosingState.class.getName());

    /**
     * Built once per state object, from the networkClient field this state inherits, so the task
     * closes this state's own client.
     */
    protected final CloseTask closeTask = new CloseTask(networkClient, this) {
        @Override
        public void handleClose() {
            logger.finer("ENTRY");
            logger.finer("EXIT");
            return;
        }

        @Override
        public void handleException(IOException e) {
            logger.finer("ENTRY");
            logger.finer("EXIT");
            return;
        }

        @Override
        public void handleExit() {
            // Neither hook changes state, so the move to closed is made here whether the close
            // succeeded or failed.
            networkClient.enterClosedState();
            return;
        }
    };

    public ClosingState(SocketClient networkClient) {
        super(networkClient);
        return;
    }

    @Override
    public void accept() throws IOException {
        logger.finer("ENTRY");
        throw new IOException("NetworkClient is closing");
    }

    @Override
    public void action() {
        logger.finer("ENTRY");

        try {
            closeTask.start();
        } catch (InterruptedException e) {
            // The interrupt is logged and not rethrown, so action still returns normally.
            logger.log(Level.SEVERE, null, e);
        }

        logger.finer("EXIT");
        return;
    }

    @Override
    public void close() {
        logger.finer("ENTRY");
        logger.finer("EXIT");
        return;
    }

    @Override
    public void connect(String hostname, int port, int timeout, PlatformType platformType) throws IOException {
        logger.finer("ENTRY");
        throw new IOException("NetworkClient is closing");
    }

    @Override
    public void write(Message message) throws IOException {
        logger.finer("ENTRY");
        throw new IOException("NetworkClient is closing");
    }

}
