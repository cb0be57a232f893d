/*
 * Builds a SocketClient, filling in a default executor and an unconnected Socket when none was
 * set. It then passes both, with the handler, runner and queue, to the client's constructor.
 */
package com.cyvavia.media.core.network.client.socket;

import com.cyvavia.media.core.network.client.MessageQueue;
import com.cyvavia.media.core.network.client.NetworkClientBuilder;
import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.net.Socket;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class SocketClientBuilder extends NetworkClientBuilder {
	protected Socket socket = null;
	
	public SocketClientBuilder(NetworkClientHandler handler,
			PlatformRunner platformRunner,
			MessageQueue messageQueue) 
	{
		super(handler, platformRunner, messageQueue);
	}
	
	public SocketClient build() {
        if (executor == null) {
        	ScheduledThreadPoolExecutor executor = 
        			new ScheduledThreadPoolExecutor
        			(SocketClient.MINIMUM_CORE_POOL_SIZE);
        	
	    	// Cancelled scheduled tasks are removed from the work queue at once rather than left
	    	// there until their delay expires.
	    	executor.setRemoveOnCancelPolicy(true);
	    	this.executor = executor;
        }
        
        // The created socket and executor stay in the builder, so a second build call hands the
        // same ones to another client.
        if (socket == null) {
        	socket = new Socket();
        }
        
        buildSuper();
    
        return new SocketClient(handler, 
        		platformRunner, 
        		messageQueue, 
        		executor,
        		socket);
	}

	public Socket getSocket() {
		return socket;
	}
	
	public SocketClientBuilder setExecutor(ScheduledThreadPoolExecutor executor) {
		this.executor = executor;
		return this;
	}

	public SocketClientBuilder setSocket(Socket socket) {
		this.socket = socket;
		return this;
	}
}
