/*
 * Base for builders that collect a client's handler, platform runner and message queue. buildSuper
 * supplies a default scheduled executor only when none has been set, so a subclass can set
 * executor before calling it. The executor field stays null until then.
 */
package com.cyvavia.media.core.network.client;

import com.cyvavia.media.util.platform.PlatformRunner;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public abstract class NetworkClientBuilder {

	protected ScheduledExecutorService executor;
	protected final NetworkClientHandler handler;
	protected final PlatformRunner platformRunner;
	protected final MessageQueue messageQueue;
	
	public NetworkClientBuilder(
		NetworkClientHandler handler,
		PlatformRunner platformRunner,
		MessageQueue messageQueue) {
		
		// Null marks "no executor yet", which buildSuper checks.
		this.executor = null;
		this.handler = handler;
		this.platformRunner = platformRunner;
		this.messageQueue = messageQueue;
	}
	
	protected void buildSuper() {
		if (executor == null) {
			// One core thread per available processor, for example 8 on an 8-processor machine.
			final int corePoolSize = Runtime.getRuntime().availableProcessors();
			final ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(corePoolSize);
			// Cancelled scheduled tasks are removed from the work queue at once instead of waiting
			// there until their delay runs out.
			scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
			executor = scheduledThreadPoolExecutor;
		}
	}

	public abstract NetworkClient build() throws IOException;

	public ScheduledExecutorService getExecutor() {
		return executor;
	}

	public NetworkClientHandler getHandler() {
		return handler;
	}
	
	public MessageQueue getMessageQueue() {
		return messageQueue;
	}

	public PlatformRunner getPlatformRunner() {
		return platformRunner;
	}

}
