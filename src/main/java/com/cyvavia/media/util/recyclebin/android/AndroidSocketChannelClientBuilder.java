package com.cyvavia.media.util.recyclebin.android;

import com.cyvavia.media.core.network.client.MessageQueue;
import com.cyvavia.media.core.network.client.NetworkClientBuilder;
import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.util.nio.channels.SelectorRunnable;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Builds an AndroidSocketChannelClient. A channel given through setChannel is used as it is;
 * otherwise build opens one.
 */
public class AndroidSocketChannelClientBuilder extends NetworkClientBuilder {

	protected final SelectorRunnable selector;
	protected SocketChannel channel = null;
	
	/**
	 * Initialize this AndroidSocketChannelClientBuilder with the specified parameters
	 * 
	 * @param handler a NetworkClientHandler
	 * @param platformRunner a PlatformRunner
	 * @param messageQueue a MessageQueue
	 * @param selector a SelectorRunnable
	 */
	public AndroidSocketChannelClientBuilder(NetworkClientHandler handler, PlatformRunner platformRunner, MessageQueue messageQueue, SelectorRunnable selector) {
		super(handler, platformRunner, messageQueue);
		this.selector = selector;
	}

	/**
	 * Create a new AndroidSocketChannelClient with the data in this AndroidSocketChannelClientBuilder
	 */
	@Override
	public AndroidSocketChannelClient build() throws IOException {
		// Runs the base builder's step before handler, platformRunner, messageQueue and executor
		// are read below.
		buildSuper();
		
		/* Open a non-blocking channel if none was set */
		if (channel == null) {
			// The opened channel is stored in the builder, so a later build reuses it. It is
			// non-blocking, like the ones Connector opens.
			channel = SocketChannel.open();
			channel.configureBlocking(false);
		}
		
		return new AndroidSocketChannelClient(handler, platformRunner, messageQueue, executor, channel, selector);
	}
	
	/**
	 * Return the SocketChannel in this AndroidSocketChannelClientBuilder
	 * 
	 * @return a SocketChannel
	 */
	public SocketChannel getChannel() {
		// Null until setChannel is called or build has opened a channel.
		return channel;
	}

	/**
	 * Return the SelectorRunnable in this AndroidSocketChannelClientBuilder
	 * 
	 * @return a SelectorRunnable
	 */
	public SelectorRunnable getSelector() {
		return selector;
	}

	/**
	 * Set the executor in this AndroidSocketChannelClientBuilder to the specified Executor
	 * 
	 * @param executor a ScheduledExecutorService
	 * @return this AndroidSocketChannelClientBuilder
	 */
	public AndroidSocketChannelClientBuilder setExecutor(ScheduledExecutorService executor) {
		// Returns this so calls can be chained.
		this.executor = executor;
		return this;
	}

	/**
	 * Set the channel in this AndroidSocketChannelClientBuilder to the specified SocketChannel
	 * 
	 * @param channel a SocketChannel
	 * @return this AndroidSocketChannelClientBuilder
	 */
	public AndroidSocketChannelClientBuilder setChannel(SocketChannel channel) {
		// Passing null makes the next build open a new channel.
		this.channel = channel;
		return this;
	}
	
}
