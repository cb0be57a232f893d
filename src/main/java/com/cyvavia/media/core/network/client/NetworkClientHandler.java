/*
 * Callbacks for the connection lifecycle, each taking the client it concerns. Most failure cases
 * have their own overload that also carries the exception.
 */
package com.cyvavia.media.core.network.client;

import com.cyvavia.media.core.exception.ClientKeepAliveException;
import com.cyvavia.media.core.message.Message;

public interface NetworkClientHandler {

	void handleAccepted(NetworkClient networkClient);

	void handleClosed(NetworkClient networkClient);

	void handleClosing(NetworkClient networkClient);

	void handleClosing(NetworkClient networkClient, Exception exception);

	void handleConnected(NetworkClient networkClient);

	void handleConnecting(NetworkClient networkClient);

	void handleConnecting(NetworkClient networkClient, Exception exception);
	
	void handleKeepAlive(NetworkClient networkClient);

	/**
	 * Keep-alive failures carry the narrower ClientKeepAliveException, not a plain Exception.
	 */
	void handleKeepAlive(NetworkClient networkClient, ClientKeepAliveException exception);
	
	/**
	 * Overloaded by argument type: a Message for a successful read, an Exception for a failed one.
	 */
	void handleRead(NetworkClient networkClient, Message message);

	void handleRead(NetworkClient networkClient, Exception exception);
	
	/**
	 * End of stream has its own callback, separate from read errors.
	 */
	void handleReadEof(NetworkClient networkClient);
	
	void handleReconnecting(NetworkClient networkClient);
	
	void handleWrite(NetworkClient networkClient, Message message);
	
	void handleWrite(NetworkClient networkClient, Message message, Exception exception);
}
