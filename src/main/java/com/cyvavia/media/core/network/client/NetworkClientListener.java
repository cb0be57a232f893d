/*
 * Observer for connection lifecycle events. Every method has an empty body, so a subclass
 * overrides only the events it cares about. Instances register through NetworkClient.addListener
 * and are called by NetworkClientNotifier.
 */
package com.cyvavia.media.core.network.client;

import com.cyvavia.media.core.exception.ClientKeepAliveException;
import com.cyvavia.media.core.message.Message;

public abstract class NetworkClientListener {

	public void onAccepted(NetworkClient networkClient) {}

	public void onClosed(NetworkClient networkClient) {}

	public void onClosing(NetworkClient networkClient) {}

	public void onClosing(NetworkClient networkClient, Exception exception) {}

	public void onConnected(NetworkClient networkClient) {}

	public void onConnecting(NetworkClient networkClient) {}

	public void onConnecting(NetworkClient networkClient, Exception exception) {}
	
	public void onKeepAlive(NetworkClient networkClient) {}

	public void onKeepAlive(NetworkClient networkClient, ClientKeepAliveException exception) {}

	/**
	 * Runs on the reading thread for STREAM_DATA messages and through the platform runner for
	 * other message types.
	 */
	public void onRead(NetworkClient networkClient, Message message) {}

	public void onRead(NetworkClient networkClient, Exception exception) {}

	public void onReadEof(NetworkClient networkClient) {}

	public void onReconnecting(NetworkClient networkClient) {}
	
	/**
	 * Runs on the writing thread for STREAM_DATA messages and through the platform runner for
	 * other message types.
	 */
	public void onWrite(NetworkClient networkClient, Message message) {}
	
	public void onWrite(NetworkClient networkClient, Message message, Exception exception) {}
}
