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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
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
            // The peer has gone silent: stop the keep-alive checks; handleExit ends the others.
            cancel();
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
            // The peer closed its side: nothing more will come, so the write side ends too.
            AcceptedState.this.keepAliveTask.cancel();
            AcceptedState.this.writeTask.cancel(true);
            AcceptedState.logger.finer("EXIT");
            return;
        }

        @Override
        public void handleException(IOException e) {
            AcceptedState.logger.finer("ENTRY");
            AcceptedState.this.keepAliveTask.cancel();
            AcceptedState.this.writeTask.cancel(true);
            AcceptedState.logger.finer("EXIT");
            return;
        }

        @Override
        public void handleExit() {
            exitedTasks.incrementAndGet();
            AcceptedState.this.handleExit();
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
            AcceptedState.this.keepAliveTask.cancel();
            AcceptedState.this.readTask.cancel();
            AcceptedState.logger.finer("EXIT");
            return;
        }

        @Override
        public void handleException(InterruptedException e) {
            AcceptedState.logger.finer("ENTRY");
            // After the close response the output is shut down; the read task ends on the
            // peer's EOF.
            AcceptedState.this.keepAliveTask.cancel();
            AcceptedState.logger.finer("EXIT");
            return;
        }

        @Override
        public void handleExit() {
            exitedTasks.incrementAndGet();
            AcceptedState.this.handleExit();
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

    /**
     * How many of the read and write tasks have exited in this connection.
     */
    protected final AtomicInteger exitedTasks = new AtomicInteger(0);

    protected final AtomicBoolean exited = new AtomicBoolean(false);

    public AcceptedState(SocketClient networkClient) {
        super(networkClient);
        return;
    }

    @Override
    public void action() {
        logger.finer("ENTRY");

        super.action();

        exitedTasks.set(0);
        exited.set(false);

        try {
            // Read and write tasks start before the handler and notifier hear of the acceptance.
            // An interrupt while starting is logged and the rest still runs. The write task starts
            // first: a read that fails at once cancels it, and a start after that cancel would
            // undo it.
            writeTask.start();
            readTask.start();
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

    /**
     * Reached from each task's exit. Any exit ends the connection: every task is cancelled, and
     * once both the read and write tasks have exited the socket is closed and the client goes
     * Closed.
     */
    protected final void handleExit() {
        keepAliveTask.cancel();
        readTask.cancel();
        writeTask.cancel(true);

        if (exitedTasks.get() >= 2 && exited.compareAndSet(false, true)) {
            try {
                networkClient.getSocket().close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, null, e);
            }
            networkClient.enterClosedState();
        }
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
