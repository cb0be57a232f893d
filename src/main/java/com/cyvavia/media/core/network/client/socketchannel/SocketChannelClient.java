/*
 * Non-blocking SocketChannel client driven by a SelectorRunnable. connect registers the channel
 * with the selector for OP_CONNECT or OP_READ. The selection key handler then finishes pending
 * connects, reads messages in a loop, and writes queued messages one at a time under writeLock.
 * write only queues a message and adds OP_WRITE interest; the handler's write callback drains the
 * queue and drops back to OP_READ. An accepted client starts a keep-alive task whose failure
 * cancels the key and closes the client. Read, EOF and write errors close the client only when
 * atomicState is ACCEPTED.
 */
package com.cyvavia.media.core.network.client.socketchannel;

import com.cyvavia.media.core.api.ApplicationType;
import com.cyvavia.media.core.api.KeepAlive;
import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.exception.ClientKeepAliveException;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.reader.ChannelMessageReader;
import com.cyvavia.media.core.message.writer.ChannelMessageWriter;
import com.cyvavia.media.core.nao.ClientNao;
import com.cyvavia.media.core.network.client.MessageQueue;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.core.network.client.task.AcceptedKeepAliveTask;
import com.cyvavia.media.util.nio.channels.SelectionKeyHandler;
import com.cyvavia.media.util.nio.channels.SelectorRunnable;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketChannelClient extends NetworkClient {

  private static final Logger logger = Logger.getLogger(SocketChannelClient.class.getName());

  /**
   *
   * AcceptedKeepAliveTask
   */
  protected final AcceptedKeepAliveTask keepAliveTask = new AcceptedKeepAliveTask<SocketChannelClient>(this) {

    // A keep-alive failure goes to handleKeepAlive, which looks up this channel's key, cancels it
    // and closes the client.
    @Override
    protected void handleException(ClientKeepAliveException cause) {
      SocketChannelClient.this.handleKeepAlive(networkClient, cause);
    }

    // Nothing happens on task exit; close cancels this task itself.
    @Override
    public void handleExit() {
    }

  };

  /**
   * Callbacks the selector runs for this channel's key. Accepting is not supported here and
   * throws.
   */
  protected final SelectionKeyHandler selectionKeyHandler = new SelectionKeyHandler() {

    @Override
    public void handleAccept(SelectionKey key) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void handleConnect(SelectionKey key) {
      logger.finer("ENTRY");

      try {

        // finishConnect returns false while the connect is still pending. In that case nothing
        // changes and the key keeps its OP_CONNECT interest.
        if (channel.finishConnect()) {

          // state to connected
          atomicState.set(State.CONNECTED);

          // set the connected SelectionKey ops
          key.interestOps(SelectionKey.OP_READ);

          handler.handleConnected(SocketChannelClient.this);
          notifier.notifyConnected(SocketChannelClient.this);

          // The connect NAO is sent only after the handler and notifier have seen the connected
          // event.
          connectClient();
        }

      } catch (IOException ex) {

        // A failed finish is only reported to the handler and notifier; the state and the key are
        // left as they are.
        handler.handleConnecting(SocketChannelClient.this, ex);
        notifier.notifyConnecting(SocketChannelClient.this, ex);
      }

      logger.finer("EXIT");
    }

    @Override
    public void handleRead(SelectionKey key) {
      logger.finer("ENTRY");

      try {

        Message message;

        // The reader is called repeatedly until it returns null, so every message it can produce
        // from one readiness event is delivered before returning.
        do {

          message = reader.read();

          if (message != null) {

            // set the read timestamp milliseconds
            setReadTimestampMillis();

            handler.handleRead(SocketChannelClient.this, message);
            notifier.notifyRead(SocketChannelClient.this, message);
          }

        } while (message != null);

      } catch (EOFException ex) {

        // End of stream is reported first. handleReadEof then closes the client in the ACCEPTED
        // state and throws in other states.
        handler.handleReadEof(SocketChannelClient.this);
        notifier.notifyReadEof(SocketChannelClient.this);

        SocketChannelClient.this.handleReadEof(key);

      } catch (IOException ex) {

        // Other read errors are reported and then passed to handleRead(key, ex), which applies the
        // same state rules.
        handler.handleRead(SocketChannelClient.this, ex);
        notifier.notifyRead(SocketChannelClient.this, ex);

        SocketChannelClient.this.handleRead(key, ex);
      }

      logger.finer("EXIT");
    }

    @Override
    public void handleWrite(SelectionKey key) {
      logger.finer("ENTRY");

      // writeLock is the same lock write() holds while queueing, so queue polling and writer use
      // never interleave with a new message being added.
      synchronized (writeLock) {
        try {

          // when no value is being written
          // from the writer and there is a 
          // message in the queue then get
          // the next message and begin writing
          if (!writer.hasValue()
                  && !messageQueue.isEmpty()) {

            // next queued message
            Message message = messageQueue.poll();

            // begin writing with this message
            writer.write(message);

          } else // continue writing message
            if (writer.hasValue()) {

              // still writing current message
              writer.write();

            } else { // no more message to write at this time

              // Example trace with A and B queued: start A, continue A while the writer has a
              // value, start B, continue B, then reach this branch. So the write callbacks fire
              // once per drained queue, carrying the writer's current message (B).
              Message message = writer.getMessage();

              // set the write time stamp millis
              setWriteTimestampMillis();

              // Dropping OP_WRITE stops the selector from reporting a writable channel again and
              // again once the queue is empty; write() adds it back.
              key.interestOps(SelectionKey.OP_READ);

              // handler interface
              handler.handleWrite(SocketChannelClient.this, message);
              notifier.notifyWrite(SocketChannelClient.this, message);
            }

        } catch (IOException ex) {

          // The message being written when the error occurred is reported, and handleWrite(key,
          // ex) then decides by state whether to close.
          Message message = writer.getMessage();

          // handler interface
          handler.handleWrite(SocketChannelClient.this, message, ex);
          notifier.notifyWrite(SocketChannelClient.this, message, ex);

          SocketChannelClient.this.handleWrite(key, ex);
        }

      }

      logger.finer("EXIT");
    }

  };

  /**
   * The SocketChannel.
   */
  protected SocketChannel channel = null;

  /**
   * The ChannelMessageReader.
   */
  protected ChannelMessageReader reader = null;

  /**
   * The ChannelMessageWriter.
   */
  protected ChannelMessageWriter writer = null;

  /**
   * The ClientState.
   */
  protected final AtomicReference<State> atomicState = new AtomicReference<>(State.CLOSED);

  /**
   * The object used to synchronize writing.
   */
  protected final Object writeLock = new Object();

  /**
   * The input is shutdown.
   */
  protected boolean inputShutdown = false;

  /**
   * The output is shutdown.
   */
  protected boolean outputShutdown = false;

  /**
   * Selector loop that this channel is registered with; used for registration, key lookup and
   * interest changes.
   */
  protected final SelectorRunnable selector;

  /**
   * Constructor
   * @param handler
   * @param platformRunner
   * @param messageQueue
   * @param executor
   * @param channel
   * @param selector
   */
  public SocketChannelClient(
          NetworkClientHandler handler,
          PlatformRunner platformRunner,
          MessageQueue messageQueue,
          ScheduledExecutorService executor,
          SocketChannel channel,
          SelectorRunnable selector) {

    super(handler, platformRunner, messageQueue, executor);

    this.channel = channel;
    this.selector = selector;
    // The reader receives the inherited readSinceLastKeepAliveCheck, which ties incoming reads to
    // the keep-alive check.
    this.reader = new ChannelMessageReader(channel, readSinceLastKeepAliveCheck);
    this.writer = new ChannelMessageWriter(channel);
  }

  /**
   * Used when the SocketChannelClient is connected to the remote server.
   */
  private void connectClient() {

    // A failure to send the connect NAO is only logged, so the client stays CONNECTED.
    try {

      // the platform type we are connecting to
      PlatformType platformType = getPlatformType();

      // create a new ClientNao
      ClientNao clientNao = new ClientNao(SocketChannelClient.this);

      // send connect NAO
      clientNao.connect(ApplicationType.CLIENT, platformType);

    } catch (IOException ex) {
      logger.log(Level.SEVERE, null, ex);
    }

  }

  @Override
  public void accept() {
    logger.finer("ENTRY");

    // state to accepted
    atomicState.set(State.ACCEPTED);

    // accepted handler method
    handler.handleAccepted(this);
    // accepted notifier
    notifier.notifyAccepted(this);

    // get the keep alive object
    KeepAlive keepAlive = getKeepAlive();

    // start keep alive inactivity monitor task
    long initialDelay = keepAlive.getTime();
    // The first check runs after one keep-alive time, and later checks run every two. With a time
    // of 30 that means checks at 30 s, then every 60 s.
    long delay = keepAlive.getTime() * 2;
    keepAliveTask.scheduleAtFixedRate(initialDelay, delay, TimeUnit.SECONDS);

    logger.finer("EXIT");
  }

  protected void cancelKeyAndCloseClient(SelectionKey key) {
    logger.finer("ENTRY");

    // The key is cancelled before the close, so the selector stops dispatching this channel. An
    // IOException from close is only logged here.
    try {

      // we need to explicitly cancel the key
      key.cancel();
      // close the client
      this.close();

    } catch (IOException ex) {
      logger.log(Level.SEVERE, null, ex);
    }

    logger.finer("EXIT");
  }

  @Override
  public void close() throws IOException {
    logger.finer("ENTRY");

    // state to closing
    atomicState.set(State.CLOSING);

    // closing handler
    handler.handleClosing(this);
    // closing notifier
    notifier.notifyClosing(this);

    // The keep-alive task is cancelled before the channel closes. If channel.close throws, the
    // state stays CLOSING, the error is reported, and it is rethrown to the caller.
    try {

      // 1. cancel monitor keep alive task
      keepAliveTask.cancel();

      // 2. close channel 
      channel.close();

      // state to closed
      atomicState.set(State.CLOSED);

      // handler method
      handler.handleClosed(this);
      // closed notifier
      notifier.notifyClosed(this);

    } catch (IOException ex) {

      handler.handleClosing(this, ex);
      notifier.notifyClosing(this, ex);
      throw ex;
    }

    logger.finer("EXIT");
  }

  @Override
  public void connect(String hostAddress, int port, int connectTimeout, PlatformType platformType)
          throws IOException {
    logger.finer("ENTRY");

    // state to connecting
    atomicState.set(State.CONNECTING);

    // create new remoteAddress
    InetSocketAddress remoteAddress = new InetSocketAddress(hostAddress, port);
    // set the remote address
    setRemoteAddress(remoteAddress);

    int ops;
    SelectorRunnable runner;
    SocketChannel sc;

    // A non-blocking connect returns true only when the connection completes at once. Otherwise
    // the key waits for OP_CONNECT and handleConnect finishes the connection.
    if (!channel.connect(remoteAddress)) {
      ops = SelectionKey.OP_CONNECT;
      runner = selector;
      sc = channel;
    } else {
      ops = SelectionKey.OP_READ;
      runner = selector;
      sc = channel;
    }

    // Registration goes through the selector thread via a wakeup, because the channel must be
    // registered before it can get events.
    runner.wakeupRegister(sc, ops, selectionKeyHandler);

    // On an immediate connect, the connected callbacks and the connect NAO run on the caller's
    // thread instead of the selector's.
    if (ops == SelectionKey.OP_READ) {
      atomicState.set(State.CONNECTED);
      handler.handleConnected(this);
      notifier.notifyConnected(this);
      connectClient();
    }
    logger.finer("EXIT");
  }

  @Override
  public void connect(URI uri, int connectTimeout, PlatformType platformType)
          throws IOException {
    // A URI without a port gives -1 here, which InetSocketAddress rejects with
    // IllegalArgumentException.
    connect(uri.getHost(), uri.getPort(), connectTimeout, platformType);
  }

  public SelectionKeyHandler getSelectionKeyHandler() {
    return selectionKeyHandler;
  }

  protected void handleKeepAlive(SocketChannelClient client, ClientKeepAliveException cause) {
    SelectionKey key = selector.keyFor(channel);
    cancelKeyAndCloseClient(key);
  }

  /**
   * This method is called when there is an exception thrown.
   * @param key
   * @param cause
   */
  protected void handleRead(SelectionKey key, IOException cause) {
    logger.log(Level.SEVERE, cause.getMessage(), cause);

    // Only an ACCEPTED client is closed. A CONNECTED or any other state throws
    // UnsupportedOperationException out of the selector callback.
    State state = atomicState.get();

    switch (state) {
      case ACCEPTED:
        cancelKeyAndCloseClient(key);
        break;
      case CONNECTED:
        throw new UnsupportedOperationException("Not supported yet " + state);
      default:
        throw new UnsupportedOperationException("Logic Error " + state);
    }
  }

  /**
   * This method is called when the end of stream has been reached.
   * @param key
   */
  protected void handleReadEof(SelectionKey key) {
    // Same state rules as handleRead, but without logging the cause.
    State state = atomicState.get();

    switch (state) {
      case ACCEPTED:
        cancelKeyAndCloseClient(key);
        break;
      case CONNECTED:
        throw new UnsupportedOperationException("Not supported yet " + state);
      default:
        throw new UnsupportedOperationException("Logic Error " + state);
    }
  }

  protected void handleWrite(SelectionKey key, IOException cause) {
    // Same state rules as handleRead; the IOException itself was already reported to the handler
    // and notifier.
    State state = atomicState.get();

    switch (state) {
      case ACCEPTED:
        cancelKeyAndCloseClient(key);
        break;
      case CONNECTED:
        throw new UnsupportedOperationException("Not supported yet");
      default:
        throw new UnsupportedOperationException("Logic Error");

    }
  }

  @Override
  public boolean isAccepted() {
    return atomicState.get() == State.ACCEPTED;
  }

  @Override
  public boolean isClosed() {
    return atomicState.get() == State.CLOSED;
  }

  @Override
  public boolean isClosing() {
    return atomicState.get() == State.CLOSING;
  }

  @Override
  public boolean isConnected() {
    // Connected and connecting status come from the channel itself, not from atomicState.
    return channel.isConnected();
  }

  @Override
  public boolean isConnecting() {
    return channel.isConnectionPending();
  }

  @Override
  public boolean isInputShutdown() {
    logger.finer("ENTRY");
    logger.finer("EXIT");
    return inputShutdown;
  }

  @Override
  public boolean isOutputShutdown() {
    logger.finer("ENTRY");
    logger.finer("EXIT");
    return outputShutdown;
  }

  @Override
  public boolean isReconnecting() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void shutdownInput() throws IOException {
    logger.finer("ENTRY");

    // The flag is set before the channel call, so it reads true even if shutdownInput throws.
    inputShutdown = true;

    channel.shutdownInput();

    logger.finer("EXIT");
  }

  @Override
  public void shutdownOutput() throws IOException {
    logger.finer("ENTRY");

    // As with input, the flag is set before the channel call and stays true if that call throws.
    outputShutdown = true;

    channel.shutdownOutput();

    logger.finer("EXIT");

  }

  @Override
  public void write(Message message) throws IOException {
    logger.finer("ENTRY");

    // Queueing and the interest change happen under writeLock. Adding OP_WRITE makes the selector
    // call handleWrite, which drains the queue.
    synchronized (writeLock) {

      // queue the write
      messageQueue.add(message);

      // wake up and set both OP_READ and OP_WRITE interest
      selector.wakeupInterestOps(channel, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
    }

    logger.finer("EXIT");
  }

  protected enum State {
    ACCEPTED, CLOSED, CLOSING, CONNECTING, CONNECTED, RECONNECTING
  }

}
