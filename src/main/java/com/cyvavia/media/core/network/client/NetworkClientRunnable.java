/*
 * Base task bound to one client of type T, which subclasses reach through networkClient.
 */
package com.cyvavia.media.core.network.client;

public abstract class NetworkClientRunnable<T extends NetworkClient> implements Runnable {

	protected final T networkClient;

	public NetworkClientRunnable(T networkClient) {
		this.networkClient = networkClient;
	}
}
