/*
 * Base for tasks tied to a SocketClient: it hands the client's executor to RunnableTask, so the
 * executor must already be set when a task is constructed.
 */
package com.cyvavia.media.core.network.client.socket.state;

import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.util.concurrent.task.runnable.RunnableTask;

public abstract class SocketClientTask extends RunnableTask {
	protected final SocketClient networkClient;

	protected SocketClientTask(SocketClient networkClient) {
		super(networkClient.getExecutor());
		this.networkClient = networkClient;
	}

	public SocketClient getNetworkClient() {
		return networkClient;
	}

}
