/*
 * Base for a scheduled reconnect step. Its run hook renames the current thread to this class's
 * simple name. Unless the task has been cancelled, it then checks that the client is reconnecting
 * and calls the subclass's handleReconnect. Finally it restores the thread's original name.
 */
package com.cyvavia.media.core.network.client.socket.state.reconnecting;

import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.core.network.client.socket.state.SocketClientTask;

import java.util.logging.Logger;

public abstract class ReconnectTask extends SocketClientTask {

  private static final Logger logger = Logger.getLogger(ReconnectTask.class.getName());

  protected final ReconnectingState state;

  public ReconnectTask(SocketClient networkClient, ReconnectingState state) {
    super(networkClient);
    this.state = state;
  }

  abstract protected void handleReconnect();

  @Override
  public void handleRun() {
    logger.finer("ENTRY");

    // change the name of this thread to the Task name
    Thread thread = Thread.currentThread();
    // The old name is kept so that a pooled executor thread gets its own name back after this run.
    String threadName = thread.getName();
    thread.setName(ReconnectTask.class.getSimpleName());

    // A cancelled task skips both the state check and the reconnect work, but the thread name is
    // still restored.
    if (!isCancelled()) {
      networkClient.verifyIsReconnecting();
      handleReconnect();
    }

    // change the name of this thread back again 
    thread.setName(threadName);

    logger.finer("EXIT");
  }

}
