/*
 * Builds SocketChannelClient instances from the handler, runner, queue and selector given at
 * construction, plus an executor set via setExecutor. build() opens a non-blocking SocketChannel
 * when none is held and then delegates to build(channel). build(channel) passes everything to the
 * client constructor.
 */
package com.cyvavia.media.core.network.client.socketchannel;

import com.cyvavia.media.core.network.client.MessageQueue;
import com.cyvavia.media.core.network.client.NetworkClientBuilder;
import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.util.nio.channels.SelectorRunnable;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ScheduledExecutorService;

public class SocketChannelClientBuilder extends NetworkClientBuilder {

  protected SocketChannel channel = null;

  protected final SelectorRunnable selector;

  public SocketChannelClientBuilder(
          NetworkClientHandler handler,
          PlatformRunner platformRunner,
          MessageQueue messageQueue,
          SelectorRunnable selector) {
    super(handler, platformRunner, messageQueue);
    this.selector = selector;
  }

  public SocketChannelClient build() throws IOException {
    super.buildSuper();

    // The opened channel is stored in the field, so later build() calls reuse that same channel
    // and getChannel returns it.
    if (channel == null) {
      channel = SocketChannel.open();
      // Non-blocking mode is required before the channel can be registered with a selector.
      channel.configureBlocking(false);
    }

    return build(channel);
  }

  public SocketChannelClient build(SocketChannel channel) {
    super.buildSuper();
    // The channel passed in is used as given; this overload does not change its blocking mode.
    return new SocketChannelClient(handler, platformRunner, messageQueue, executor, channel, selector);
  }

  public SocketChannel getChannel() {
    return channel;
  }

  public SelectorRunnable getSelector() {
    return selector;
  }

  /**
   * Returns this builder so calls can be chained; the executor is passed to each client built
   * afterwards.
   */
  public SocketChannelClientBuilder setExecutor(ScheduledExecutorService executor) {
    this.executor = executor;
    return this;
  }

}
