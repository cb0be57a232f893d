package com.cyvavia.media.core.network.client.socket.state.established;

import com.cyvavia.media.core.api.KeepAlive;
import com.cyvavia.media.core.exception.ClientKeepAliveException;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.core.network.client.NetworkClientNotifier;
import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.core.network.client.task.AcceptedKeepAliveTask;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The NetworkClient has been accepted
 *
 *
 */
public class AcceptedState extends EstablishedState {

    private final static Logger logger = Logger.getLogger(AcceptedState.class.getName());

    protected final AcceptedKeepAliveTask<SocketClient> keepAliveTask = new AcceptedKeepAliveTask<SocketClient>(networkClient) {
        @Override
        public void handleException(ClientKeepAliveException e) {
            AcceptedState.logger.finer("ENTRY");
            AcceptedState.logger.finer("EXIT");
            return;
        }

        @Override
        public void handleExit() {
            if (isCancelled()) {
                AcceptedState.this.handleExit();
            }
            return;
        }
    };

    protected final ReadTask readTask = new ReadTask(networkClient, this) {
        @Override
        public void handleException(EOFException e) {
            AcceptedState.logger.finer("ENTRY");
            AcceptedState.logger.finer("EXIT");
            return;
        }

        @Override
        public void handleException(IOException e) {
            AcceptedState.logger.finer("ENTRY");
            AcceptedState.logger.finer("EXIT");
            return;
        }

        @Override
        public void handleExit() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void handleRead(Message message) {
            return;
        }
    };

    protected final WriteTask writeTask = new WriteTask(networkClient, this) {
        @Override
        public void handleException(IOException e) {
            AcceptedState.logger.finer("ENTRY");
            AcceptedState.logger.finer("EXIT");
            return;
        }

        @Override
        public void handleException(InterruptedException e) {
            AcceptedState.logger.finer("ENTRY");
            AcceptedState.logger.finer("EXIT");
            return;
        }

        @Override
        public void handleExit() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void handleWrite(Message message) {
            if (message.getMessageType() == MessageType.CLIENT_CLOSE_RESPONSE) {
                try {
                    // On the close response, the current thread's interrupt flag is set, so its
                    // next blocking wait throws InterruptedException. The output side is then shut
                    // down, and a failure there is only logged.
                    Thread.currentThread().interrupt();
                    networkClient.shutdownOutput();
                } catch (IOException e) {
                    AcceptedState.logger.log(Level.SEVERE, null, e);
                }
            }

            return;
        }
    };

    public AcceptedState(SocketClient networkClient) {
        super(networkClient);
        return;
    }

    @Override
    public void action() {
        logger.finer("ENTRY");

        super.action();

        try {
            // Read and write tasks start before the handler and notifier hear of the acceptance.
            // An interrupt while starting is logged and the rest still runs.
            readTask.start();
            writeTask.start();
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, null, e);
        }

        NetworkClientHandler networkClientHandler = networkClient.getHandler();
        NetworkClientNotifier networkClientNotifier = networkClient.getNotifier();
        networkClientHandler.handleAccepted(networkClient);
        networkClientNotifier.notifyAccepted(networkClient);
        // The keep-alive task is scheduled last, after the listeners have been told.
        scheduleKeepAliveTask();

        logger.finer("EXIT");
        return;
    }

    protected final void handleExit() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    protected final void scheduleKeepAliveTask() {
        KeepAlive keepAlive = networkClient.getKeepAlive();
        long time = keepAlive.getTime();
        long initialDelay = time;
        // The first run comes after one keep-alive time and each later run after two, in seconds.
        // For example, a time of 15 gives a first run at 15 s and then one every 30 s.
        long delay = (keepAlive.getTime() * 2);
        keepAliveTask.scheduleAtFixedRate(initialDelay, delay, TimeUnit.SECONDS);

        return;
    }

}
