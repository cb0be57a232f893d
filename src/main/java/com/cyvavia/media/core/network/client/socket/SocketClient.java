/*
 * Runs a socket-based network client as a state machine. Every public operation, including
 * connect, accept, write, close, shutdown and buffer sizing, is forwarded to whichever
 * SocketClientState is current. That state decides whether to act, refuse, or move the client
 * elsewhere through the enter...State methods. The six state objects are built once and reused, so
 * the is... checks compare the current state by identity. The socket sits in an atomic reference
 * that states read through getSocket, and a semaphore lets close block until a state releases a
 * permit, as ClosedState does in its action.
 */
package com.cyvavia.media.core.network.client.socket;

import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.network.client.MessageQueue;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.core.network.client.socket.state.SocketClientState;
import com.cyvavia.media.core.network.client.socket.state.closed.ClosedState;
import com.cyvavia.media.core.network.client.socket.state.closing.ClosingState;
import com.cyvavia.media.core.network.client.socket.state.connecting.ConnectingState;
import com.cyvavia.media.core.network.client.socket.state.connecting.ConnectingStateInput;
import com.cyvavia.media.core.network.client.socket.state.established.AcceptedState;
import com.cyvavia.media.core.network.client.socket.state.established.ConnectedState;
import com.cyvavia.media.core.network.client.socket.state.reconnecting.ReconnectingState;
import com.cyvavia.media.util.platform.PlatformRunner;
import com.cyvavia.media.util.statemachine.StateMachine;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketClient extends NetworkClient {
	  /**
	   * Used by SocketClientBuilder as the core thread count of the executor it creates when none
	   * was supplied.
	   */
	  public static final int MINIMUM_CORE_POOL_SIZE = 5;

	  private static final Logger logger = 
			  Logger.getLogger(SocketClient.class.getName());
	  
	  /**
	   * Starts with no permits, so aquirePermits blocks until releasePermits is called; close
	   * relies on this to wait for ClosedState.action.
	   */
	  protected final Semaphore semaphore = new Semaphore(0);
	  
	  /**
	   * Atomic so setSocket can swap the socket on one thread while states on another read the
	   * current one through getSocket.
	   */
	  protected final AtomicReference<Socket> atomicSocket;
	  
	  /**
	   * One instance of each per client; isAccepted and the other checks rely on these exact
	   * objects being the ones handed to the state machine.
	   */
	  protected final AcceptedState acceptedState;
	  protected final ClosedState closedState;
	  protected final ClosingState closingState;
	  protected final ConnectedState connectedState;
	  protected final ConnectingState connectingState;
	  protected final ReconnectingState reconnectingState;
	  
	  protected final StateMachine<SocketClientState> stateMachine;
	  protected final Object stateLock;
	  
	  public SocketClient(NetworkClientHandler handler, PlatformRunner platformRunner,
			  MessageQueue messageQueue, ScheduledExecutorService executor,
			  Socket socket) 
	  {
		  super(handler, platformRunner, messageQueue, executor);
		  
		  this.atomicSocket = new AtomicReference<>(socket);
		  
		  this.acceptedState = new AcceptedState(this);
		  this.closedState = new ClosedState(this);
		  this.closingState = new ClosingState(this);
		  this.connectedState = new ConnectedState(this);
		  this.connectingState = new ConnectingState(this);
		  this.reconnectingState = new ReconnectingState(this);
		  
		  // The client starts in the closed state, so the first connect or accept is handled by
		  // ClosedState.
		  this.stateMachine = new StateMachine<SocketClientState>(closedState);
		  this.stateLock = stateMachine.getStateLock();
	  }
	  
	  @Override
	  public void accept() throws IOException {
		  logger.finer("ENTRY");
		  stateMachine.getState().accept();
		  logger.finer("EXIT");
	  }
	  
	  /**
	   * Blocks until count permits are available; on interrupt it logs, restores the thread's
	   * interrupt flag and returns normally without the permits.
	   */
	  public void aquirePermits(final int count) {
		  try {
			  semaphore.acquire(count);
		  }
		  catch (InterruptedException exception) {
			  logger.log(Level.SEVERE, null, exception);
			  Thread.currentThread().interrupt();
		  }
	  }
	  
	  @Override
	  public void close() throws IOException {
		  logger.finer("ENTRY");
		  stateMachine.getState().close();
		  // Waits for one permit after asking the state to close, so close returns only once a
		  // state releases it, as ClosedState.action does, or the thread is interrupted.
		  aquirePermits(1);
		  logger.finer("EXIT");
	  }
	  
	  @Override
	  public void connect(String host, 
			  int port, 
			  int connectionTimeout, 
			  PlatformType platformType) throws IOException
	  {
		  logger.finer("ENTRY");
		  stateMachine.getState().connect(host, port, connectionTimeout, platformType);
		  logger.finer("EXIT");
	  }
	  
	  public void enterAcceptedState() {
		  logger.finer("ENTRY");
		  stateMachine.transition(acceptedState);
		  logger.finer("EXIT");
	  }
	  
	  public void enterClosedState() {
		  logger.finer("ENTRY");
		  stateMachine.transition(closedState);
		  logger.finer("EXIT");
	  }
	  
	  public void enterClosingState() {
		  logger.finer("ENTRY");
		  stateMachine.transition(closingState);
		  logger.finer("EXIT");
	  }
	  
	  public void enterConnectedState() {
		  logger.finer("ENTRY");
		  stateMachine.transition(connectedState);
		  logger.finer("EXIT");
	  }
	  
	  public void enterConnectingState(String host,
			  int port,
			  int connectionTimeout,
			  PlatformType platformType)
	  {
		  logger.finer("ENTRY");
		  
		  ConnectingStateInput input = new ConnectingStateInput(host, 
				  port,
				  connectionTimeout,
				  platformType);
		  
		  // The input is stored on the state before the transition so it is already in place when
		  // the state machine runs the connecting state.
		  connectingState.setInput(input);
		  
		  stateMachine.transition(connectingState);
		  
		  logger.finer("EXIT");
	  }
	  
	  public void enterReconnectingState() {
		  logger.finer("ENTRY");
		  stateMachine.transition(reconnectingState);
		  logger.finer("EXIT");
	  }
	  
	  public int getReceiveBufferSize() throws SocketException {
		  return stateMachine.getState().getReceiveBufferSize();
	  }
	  
	  public int getSendBufferSize() throws SocketException {
		  return stateMachine.getState().getSendBufferSize();
	  }
	  
	  public Socket getSocket() {
		  return atomicSocket.get();
	  }
	  
	  public StateMachine<SocketClientState> getStateMachine() {
		  return stateMachine;
	  }
	  
	  @Override
	  public boolean isAccepted() {
		  // Identity comparison against the shared instance; true only while this exact state
		  // object is current.
		  return stateMachine.getState() == acceptedState;
	  }
	  
	  @Override
	  public boolean isClosed() {
		  return stateMachine.getState() == closedState;
	  }
	  
	  @Override
	  public boolean isClosing() {
		  return stateMachine.getState() == closingState;
	  }
	  
	  @Override
	  public boolean isConnected() {
		  return stateMachine.getState() == connectedState;
	  }
	  
	  @Override
	  public boolean isConnecting() {
		  return stateMachine.getState() == connectingState;
	  }
	  
	  @Override
	  public boolean isInputShutdown() {
		  // Unlike the is...State checks, shutdown status is answered by the current state, which
		  // by default reads it from the socket.
		  return stateMachine.getState().isInputShutdown();
	  }
	  
	  @Override
	  public boolean isOutputShutdown() {
		  return stateMachine.getState().isOutputShutdown();
	  }
	  
	  @Override
	  public boolean isReconnecting() {
		  return stateMachine.getState() == reconnectingState;
	  }
	  
	  /**
	   * Hands permits back to the semaphore, waking a thread blocked in aquirePermits;
	   * ClosedState.action releases one each time it runs.
	   */
	  public void releasePermits(final int count) {
		  semaphore.release(count);
	  }
	  
	  public void setReceiveBufferSize(int size) throws SocketException {
		  logger.finer("ENTRY");
		  stateMachine.getState().setReceiveBufferSize(size);
		  logger.finer("EXIT");
	  }
	  
	  public void setSendBufferSize(int size) throws SocketException {
		  logger.finer("ENTRY");
		  stateMachine.getState().setSendBufferSize(size);
		  logger.finer("EXIT");
	  }
	  
	  /**
	   * Replaces the socket every state reads through getSocket; the old socket is not closed
	   * here.
	   */
	  public void setSocket(Socket socket) {
		  atomicSocket.set(socket);
	  }
	  
	  @Override
	  public void shutdownInput() throws IOException {
		  logger.finer("ENTRY");
		  stateMachine.getState().shutdownInput();
		  logger.finer("EXIT");
	  }
	  
	  @Override
	  public void shutdownOutput() throws IOException {
		  logger.finer("ENTRY");
		  stateMachine.getState().shutdownOutput();
		  logger.finer("EXIT");
	  }
	  
	  /**
	   * Non-blocking counterpart of aquirePermits: takes count permits only if all are available
	   * at once, and returns false otherwise.
	   */
	  public boolean tryAquirePermits(final int count) {
		  return semaphore.tryAcquire(count);
	  }
	  
	  @Override
	  public void write(Message message) throws IOException {
		  logger.finer("ENTRY");
		  stateMachine.getState().write(message);
		  logger.finer("EXIT");
	  }
}
