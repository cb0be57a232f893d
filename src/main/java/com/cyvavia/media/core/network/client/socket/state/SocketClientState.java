/*
 * Base for each socket client state: it holds the owning SocketClient, gives no-op lifecycle
 * hooks, returns no output and ignores input. It forwards buffer-size and shutdown calls straight
 * to the client's current socket. Subclasses decide accept, close, connect and write, for example
 * by moving the client to another state or refusing with an IOException built from the message
 * constants here.
 */
package com.cyvavia.media.core.network.client.socket.state;

import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.util.statemachine.State;
import com.cyvavia.media.util.statemachine.StateInput;
import com.cyvavia.media.util.statemachine.StateOutput;

import java.io.IOException;
import java.net.SocketException;
import java.util.logging.Logger;

public abstract class SocketClientState implements State {
	/**
	 * Messages for the IOException a state throws when an operation is not allowed there;
	 * ClosedState.write uses the closed one.
	 */
	protected static final String NETWORK_CLIENT_IS_CLOSED =
			"NetworkClient is closed";
	
	protected static final String NETWORK_CLIENT_IS_CLOSING =
			"NetworkClient is closing";

	protected static final String NETWORK_CLIENT_IS_CONNECTING =
			"NetworkClient is connecting";

	protected static final String NETWORK_CLIENT_IS_ESTABLISHED =
			"NetworkClient is established";

	protected static final String NETWORK_CLIENT_IS_RECONNECTING =
			"NetworkClient is reconnecting";

	protected static final String VERIFY_KEEP_ALIVE_TASK =
			"Logic Error: KeepAliveTask is not null";
	
	private static final Logger logger =
			Logger.getLogger(SocketClientState.class.getName());

	protected final SocketClient networkClient;
	
	public SocketClientState(SocketClient networkClient) {
		this.networkClient = networkClient;
	}
	
	public abstract void accept() throws IOException;
	
    @Override
	public void action() {}
    
    public abstract void close() throws IOException;
    
	public abstract void connect(String host, 
			int port, 
			int connectionTimeout, 
			PlatformType platformType) throws IOException;
    
    @Override
	public void enter() {}
    
    @Override
	public void exit() {}
    
    @Override
	public StateOutput getOutput() { return null; }
    
    /**
     * Looks the socket up on every call, so after SocketClient.setSocket the new socket is the one
     * queried.
     */
    public int getReceiveBufferSize() throws SocketException {
    	return networkClient.getSocket().getReceiveBufferSize();
    }
    
    public int getSendBufferSize() throws SocketException {
    	return networkClient.getSocket().getSendBufferSize();
    }
    
    public boolean isInputShutdown() {
    	return networkClient.getSocket().isInputShutdown();
    }
    
    public boolean isOutputShutdown() {
    	return networkClient.getSocket().isOutputShutdown();
    }
    
    /**
     * Ignores the input by default; a state that needs parameters, such as the connection details
     * SocketClient builds for ConnectingState, has to override this to keep them.
     */
    @Override
	public void setInput(StateInput input) {}
    
    public void setReceiveBufferSize(int size) throws SocketException {
    	logger.finer("ENTRY");
    	networkClient.getSocket().setReceiveBufferSize(size);
    	logger.finer("EXIT");
    }
    
    public void setSendBufferSize(int size) throws SocketException {
    	logger.finer("ENTRY");
    	networkClient.getSocket().setSendBufferSize(size);
    	logger.finer("EXIT");
    }
    
    /**
     * Shuts down only the read side of the socket; the state itself is not changed, so the client
     * stays in whatever state it was in.
     */
    public void shutdownInput() throws IOException {
    	logger.finer("ENTRY");
    	networkClient.getSocket().shutdownInput();
    	logger.finer("EXIT");
    }
    
    public void shutdownOutput() throws IOException {
    	logger.finer("ENTRY");
    	networkClient.getSocket().shutdownOutput();
    	logger.finer("EXIT");
    }
    
    public abstract void write(Message message) throws IOException;
}
