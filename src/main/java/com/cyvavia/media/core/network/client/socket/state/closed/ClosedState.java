/*
 * Handles a client that is closed: accept, connect and close each move it to another state, with
 * connect passing its arguments on, while write is refused with an IOException.
 */
package com.cyvavia.media.core.network.client.socket.state.closed;

import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.core.network.client.NetworkClientNotifier;
import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.core.network.client.socket.state.SocketClientState;

import java.io.IOException;
import java.util.logging.Logger;

public class ClosedState extends SocketClientState{
	private static final Logger logger =
			Logger.getLogger(ClosedState.class.getName());

	public ClosedState(SocketClient networkClient)
	{
		super(networkClient);
	}
    
    @Override
	public void accept() {
        logger.finer("ENTRY");
        networkClient.enterAcceptedState();
        logger.finer("EXIT");
    }
    
    @Override
	public void action() {
        logger.finer("ENTRY");
        // The permit is released before the handler and notifier run, so a thread waiting in
        // SocketClient.close can resume while the closed callbacks are still in progress.
        networkClient.releasePermits(1);
        NetworkClientHandler handler = networkClient.getHandler();
        NetworkClientNotifier notifier = networkClient.getNotifier();
        handler.handleClosed(networkClient);
        notifier.notifyClosed(networkClient);
        logger.finer("EXIT");
    }
    
    @Override
	public void close() {
    	logger.finer("ENTRY");
        // Even an already closed client goes through the closing state on close, and
        // SocketClient.close then waits for a permit as it does from any state.
        networkClient.enterClosingState();
        logger.finer("EXIT");
    }
    
    @Override
	public void connect(String host, 
			int port, 
			int connectionTimeout, 
			PlatformType platformType)
    {
        logger.finer("ENTRY");
        networkClient.enterConnectingState(host, port, connectionTimeout, 
                platformType);
        logger.finer("EXIT");
    }
    
    @Override
	public void write(Message message) throws IOException {
    	logger.finer("ENTRY");
    	throw new IOException(NETWORK_CLIENT_IS_CLOSED);
    }
}
