package com.cyvavia.media.core.network.server;

import com.cyvavia.media.core.network.client.NetworkClient;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on a port and hands each accepted connection to a NetworkClient in accepted mode. The
 * clients stay listed until they are closed.
 */
public abstract class NetworkServer {

	protected final List<NetworkClient> clients = new CopyOnWriteArrayList<>();

	/**
	 * Binds to the host and port and starts accepting connections. A port of 0 takes any free port.
	 */
	public abstract void open(String host, int port) throws IOException;

	/**
	 * Stops accepting and closes every accepted connection.
	 */
	public abstract void close() throws IOException;

	public abstract boolean isOpen();

	public abstract int getLocalPort();

	public List<NetworkClient> getClients() {
		return clients;
	}

	protected void removeClient(NetworkClient client) {
		clients.remove(client);
	}
}
