package com.cyvavia.media.core.network.server.socket;

import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.network.client.MessageQueue;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.core.network.client.NetworkClientListener;
import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.core.network.client.socket.SocketClientBuilder;
import com.cyvavia.media.core.network.messagequeue.MessageQueueHandler;
import com.cyvavia.media.core.network.server.NetworkServer;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A NetworkServer over a blocking ServerSocket. Each accepted socket becomes a SocketClient in
 * accepted mode, sharing the one handler given here.
 */
public class SocketServer extends NetworkServer {

	private static final Logger logger = Logger.getLogger(SocketServer.class.getName());

	protected final NetworkClientHandler handler;
	protected final PlatformRunner platformRunner;

	protected volatile ServerSocket serverSocket = null;
	protected Thread acceptThread = null;

	public SocketServer(NetworkClientHandler handler, PlatformRunner platformRunner) {
		this.handler = handler;
		this.platformRunner = platformRunner;
	}

	@Override
	public synchronized void open(String host, int port) throws IOException {
		if (serverSocket != null) {
			throw new IOException("SocketServer is already open");
		}
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName(host), port));
		serverSocket = ss;
		acceptThread = new Thread(this::acceptLoop, "SocketServer-" + ss.getLocalPort());
		acceptThread.setDaemon(true);
		acceptThread.start();
		logger.info("SocketServer listening on " + ss.getLocalSocketAddress());
	}

	protected void acceptLoop() {
		ServerSocket ss = serverSocket;
		while (ss != null && !ss.isClosed()) {
			try {
				Socket socket = ss.accept();
				try {
					accept(socket);
				} catch (IOException e) {
					try {
						socket.close();
					} catch (IOException closeError) {
						e.addSuppressed(closeError);
					}
					throw e;
				}
			} catch (SocketException e) {
				if (ss.isClosed()) {
					// closed by close()
					break;
				}
				logger.log(Level.SEVERE, null, e);
			} catch (IOException e) {
				logger.log(Level.SEVERE, null, e);
			}
		}
	}

	/**
	 * Wraps the socket as an accepted SocketClient; it leaves the client list when it closes.
	 */
	protected SocketClient accept(Socket socket) throws IOException {
		socket.setTcpNoDelay(true);
		MessageQueue messageQueue = new MessageQueue(newMessageQueueHandler());
		final SocketClient client = new SocketClientBuilder(handler, platformRunner, messageQueue).setSocket(socket).build();
		client.addListener(new NetworkClientListener() {
			@Override
			public void onClosed(NetworkClient networkClient) {
				removeClient(networkClient);
				networkClient.shutdown();
			}
		});
		clients.add(client);
		client.accept();
		return client;
	}

	/**
	 * The server relays every message it is given.
	 */
	protected MessageQueueHandler newMessageQueueHandler() {
		return new MessageQueueHandler() {
			@Override
			public boolean onAddMessage(Message message) {
				return true;
			}

			@Override
			public void onRemoveMessage(Message message) {
			}

			@Override
			public void addStream(Stream stream) {
			}

			@Override
			public void removeStream(long streamId) {
			}

			@Override
			public void reset() {
			}
		};
	}

	@Override
	public void close() throws IOException {
		ServerSocket ss;
		synchronized (this) {
			ss = serverSocket;
			serverSocket = null;
		}
		if (ss == null) {
			return;
		}
		ss.close();
		for (NetworkClient client : clients) {
			if (client instanceof SocketClient) {
				// Closing the socket ends the accepted client's tasks; it then goes Closed.
				((SocketClient) client).getSocket().close();
			}
		}
	}

	@Override
	public boolean isOpen() {
		ServerSocket ss = serverSocket;
		return ss != null && !ss.isClosed();
	}

	@Override
	public int getLocalPort() {
		ServerSocket ss = serverSocket;
		return ss == null ? -1 : ss.getLocalPort();
	}
}
