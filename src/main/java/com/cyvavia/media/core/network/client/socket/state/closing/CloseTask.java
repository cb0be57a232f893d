/*
 * Runs the closing step of a socket client as a task. handleRun checks that the client is closing,
 * tells the client's handler and then its notifier that closing has begun, closes the socket, and
 * then calls the subclass hook handleClose. If any step in the try throws an IOException and the
 * task is not cancelled, the handler and notifier are told with the error and handleException gets
 * it. The worker thread carries the class name during the run and gets its own name back
 * afterwards.
 */
package com.cyvavia.media.core.network.client.socket.state.closing;

import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.core.network.client.NetworkClientNotifier;
import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.core.network.client.socket.state.SocketClientTask;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Close socket
 *
 *
 */
public abstract class CloseTask extends SocketClientTask {

    private final static Logger logger = Logger.getLogger(CloseTask.class.getName());

    protected final ClosingState state;

    public CloseTask(SocketClient networkClient, ClosingState state) {
        super(networkClient);
        this.state = state;
        return;
    }

    /**
     * Called only when every step before it finished without an IOException.
     */
    protected abstract void handleClose();

    /**
     * Gets the error after the handler and notifier have heard of it.
     */
    protected abstract void handleException(IOException e);

    @Override
    public void handleRun() {
        logger.finer("ENTRY");

        Thread currentThread = Thread.currentThread();
        String originalName = currentThread.getName();
        currentThread.setName(CloseTask.class.getSimpleName());

        NetworkClientHandler networkClientHandler = networkClient.getHandler();
        NetworkClientNotifier networkClientNotifier = networkClient.getNotifier();

        try {
            networkClient.verifyIsClosing();
            networkClientHandler.handleClosing(networkClient);
            networkClientNotifier.notifyClosing(networkClient);
            networkClient.getSocket().close();
            handleClose();
        } catch (IOException e) {
            // A cancelled task stays silent: the handler, notifier and hook hear of the error only
            // while the task is live.
            if (!isCancelled()) {
                networkClientHandler.handleClosing(networkClient, e);
                networkClientNotifier.notifyClosing(networkClient, e);
                handleException(e);
            }
        }

        currentThread.setName(originalName);

        logger.finer("EXIT");
        return;
    }

}
