/*
 * Client state used while a socket client waits to reconnect. Entering the state sets the status
 * to RECONNECTING, tells the handler and notifier, and schedules reconnectTask after the delay
 * that Reconnect supplies. While waiting, accept, connect and write all fail with IOException. The
 * task's exit hook and close both end in handleExit, which reads the shared status: CLOSING moves
 * the client to the closing state, and RECONNECTING moves it to the connecting state with the
 * previous address.
 */
package com.cyvavia.media.core.network.client.socket.state.reconnecting;

import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.core.network.client.NetworkClientNotifier;
import com.cyvavia.media.core.network.client.Reconnect;
import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.core.network.client.socket.state.SocketClientState;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

public class ReconnectingState extends SocketClientState {
  
  private static final Logger logger = Logger.getLogger(ReconnectingState.class.getName());

  /**
   * The task's own reconnect step only logs. The real transition happens in its exit hook, which
   * delegates to this state's handleExit.
   */
  protected final ReconnectTask reconnectTask = new ReconnectTask(networkClient, this) {
    @Override
    public void handleExit() {
      ReconnectingState.this.handleExit();
    }

    @Override
    public void handleReconnect() {
      ReconnectingState.logger.finer("ENTRY");
      ReconnectingState.logger.finer("EXIT");
    }
  };

  /**
   * This status decides where handleExit sends the client. action resets it to RECONNECTING, and
   * close switches it to CLOSING before cancelling the task.
   */
  protected final AtomicReference<Status> atomicStatus = new AtomicReference<>(Status.RECONNECTING);

  public ReconnectingState(SocketClient networkClient) {
    super(networkClient);
  }

  @Override
  public void accept() throws IOException {
    logger.finer("ENTRY");
    throw new IOException("NetworkClient is reconnecting");
  }

  @Override
  public void action() {
    logger.finer("ENTRY");

    // state to reconnecting
    atomicStatus.set(Status.RECONNECTING);

    NetworkClientHandler handler = networkClient.getHandler();
    NetworkClientNotifier notifier = networkClient.getNotifier();

    handler.handleReconnecting(networkClient);
    notifier.notifyReconnecting(networkClient);

    // start the reconnectTask
    Reconnect reconnect = networkClient.getReconnect();
    // Each entry into this state asks Reconnect for its next delay, so the wait between attempts
    // is whatever sequence that object yields.
    reconnectTask.schedule(reconnect.getNextDelay(), reconnect.getTimeUnit());

    logger.finer("EXIT");
  }

  @Override
  public void close() {
    logger.finer("ENTRY");

    // state to closing
    atomicStatus.set(Status.CLOSING);

    // cancel reconnect task
    reconnectTask.cancel();

    // close calls handleExit directly after cancelling, so the client reaches the closing state
    // whether or not the task had already run.
    handleExit();

    logger.finer("EXIT");
  }

  @Override
  public void connect(String hostAddress, int port, int connectTimeout, PlatformType platformType) throws IOException {
    logger.finer("ENTRY");
    throw new IOException("NetworkClient is reconnecting");
  }

  protected void handleExit() {
    switch (atomicStatus.get()) {
      case CLOSING:
        networkClient.enterClosingState();
        break;
      case RECONNECTING:
        // The reconnect target is rebuilt from the last remote address. getHostName may do a
        // reverse lookup when that address was made from a numeric IP.
        InetSocketAddress address = networkClient.getRemoteAddress();
        String hostAddress = address.getHostName();
        int port = address.getPort();
        PlatformType platformType = networkClient.getPlatformType();
        int connectTimeout = networkClient.getConnectTimeout();
        networkClient.enterConnectingState(hostAddress, port, connectTimeout, platformType);
        break;
    }
  }

  @Override
  public void write(Message message) throws IOException {
    logger.finer("ENTRY");
    throw new IOException("NetworkClient is reconnecting");
  }

  protected enum Status {
    RECONNECTING, CLOSING
  }

}
