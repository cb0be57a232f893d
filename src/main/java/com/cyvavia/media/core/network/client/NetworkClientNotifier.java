/*
 * Fans connection events out to every registered listener. Most methods wrap the listener loop in
 * a Runnable that counts down a one-shot latch after the last listener, and hand both to
 * PlatformRunner.runAwait. The only exceptions are successful reads and writes of STREAM_DATA
 * messages: their loop runs directly on the calling thread with no latch.
 */
package com.cyvavia.media.core.network.client;

import com.cyvavia.media.core.exception.ClientKeepAliveException;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class NetworkClientNotifier {

	/**
	 * In NetworkClient this is the client's own CopyOnWriteArraySet, so each loop walks a snapshot
	 * taken when it starts.
	 */
	protected Set<NetworkClientListener> listeners;
	protected final PlatformRunner platformRunner;

	public NetworkClientNotifier(
		PlatformRunner platformRunner,
		Set<NetworkClientListener> listeners ) 
	{

		this.platformRunner = platformRunner;
		this.listeners = listeners;
	}

	public void notifyAccepted(NetworkClient networkClient) {
		// A fresh latch per call with count 1; it reaches zero only after every listener has
		// returned.
		CountDownLatch countDownLatch = new CountDownLatch(1);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				for (NetworkClientListener listener : listeners) {
					listener.onAccepted(networkClient);
				}
				countDownLatch.countDown();
			}
		};

		// The latch goes to runAwait with the task so that the end of the whole listener loop can
		// be observed.
		platformRunner.runAwait(task, countDownLatch);
	}

	/**
	 * Same latch-and-runner pattern, calling onClosed on each listener.
	 */
	public void notifyClosed(NetworkClient networkClient) {
		CountDownLatch countDownLatch = new CountDownLatch(1);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				for (NetworkClientListener listener : listeners) {
					listener.onClosed(networkClient);
				}
				countDownLatch.countDown();
			}
		};

		platformRunner.runAwait(task, countDownLatch);
	}

	/**
	 * Same pattern, calling the one-argument onClosing.
	 */
	public void notifyClosing(NetworkClient networkClient) {
		CountDownLatch countDownLatch = new CountDownLatch(1);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				for (NetworkClientListener listener : listeners) {
					listener.onClosing(networkClient);
				}
				countDownLatch.countDown();
			}
		};

		platformRunner.runAwait(task, countDownLatch);
	}

	/**
	 * Same pattern, passing the exception to each listener's two-argument onClosing.
	 */
	public void notifyClosing(NetworkClient networkClient, Exception exception) {
		CountDownLatch countDownLatch = new CountDownLatch(1);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				for (NetworkClientListener listener : listeners) {
					listener.onClosing(networkClient, exception);
				}
				countDownLatch.countDown();
			}
		};

		platformRunner.runAwait(task, countDownLatch);
	}

	/**
	 * Same pattern, calling onConnected.
	 */
	public void notifyConnected(NetworkClient networkClient) {
		CountDownLatch countDownLatch = new CountDownLatch(1);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				for (NetworkClientListener listener : listeners) {
					listener.onConnected(networkClient);
				}
				countDownLatch.countDown();
			}
		};

		platformRunner.runAwait(task, countDownLatch);
	}

	/**
	 * Same pattern, calling the one-argument onConnecting.
	 */
	public void notifyConnecting(NetworkClient networkClient) {
		CountDownLatch countDownLatch = new CountDownLatch(1);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				for (NetworkClientListener listener : listeners) {
					listener.onConnecting(networkClient);
				}
				countDownLatch.countDown();
			}
		};

		platformRunner.runAwait(task, countDownLatch);
	}

	/**
	 * Same pattern, passing the connect failure to the two-argument onConnecting.
	 */
	public void notifyConnecting(NetworkClient networkClient, Exception exception) {
		CountDownLatch countDownLatch = new CountDownLatch(1);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				for (NetworkClientListener listener : listeners) {
					listener.onConnecting(networkClient, exception);
				}
				countDownLatch.countDown();
			}
		};

		platformRunner.runAwait(task, countDownLatch);
	}
	
	/**
	 * Same pattern, calling the one-argument onKeepAlive.
	 */
	public void notifyKeepAlive(NetworkClient networkClient) {
		CountDownLatch countDownLatch = new CountDownLatch(1);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				for (NetworkClientListener listener : listeners) {
					listener.onKeepAlive(networkClient);
				}
				countDownLatch.countDown();
			}
		};

		platformRunner.runAwait(task, countDownLatch);
	}

	/**
	 * Same pattern, passing the ClientKeepAliveException to the two-argument onKeepAlive.
	 */
	public void notifyKeepAlive(NetworkClient networkClient, ClientKeepAliveException exception) {
		CountDownLatch countDownLatch = new CountDownLatch(1);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				for (NetworkClientListener listener : listeners) {
					listener.onKeepAlive(networkClient, exception);
				}
				countDownLatch.countDown();
			}
		};

		platformRunner.runAwait(task, countDownLatch);
	}

	/**
	 * Chooses the path by message type: only STREAM_DATA takes the direct branch, and every other
	 * type goes through the platform runner.
	 */
	public void notifyRead(NetworkClient networkClient, Message message) {
		// stream data is delivered directly on the calling thread
		if (message.getMessageType() == MessageType.STREAM_DATA) {
			for (NetworkClientListener listener : listeners) {
				listener.onRead(networkClient, message);
			}
		} else {
			// Non-stream messages, for example a control message, are delivered through the runner
			// with a latch, like the other events.
			CountDownLatch countDownLatch = new CountDownLatch(1);

			Runnable task = new Runnable() {

				@Override
				public void run() {
					for (NetworkClientListener listener : listeners) {
						listener.onRead(networkClient, message);
					}
					countDownLatch.countDown();
				}
			};

			platformRunner.runAwait(task, countDownLatch);
		}
	}

	/**
	 * Read failures always go through the runner, even while stream data is being read.
	 */
	public void notifyRead(NetworkClient networkClient, Exception exception) {
		CountDownLatch countDownLatch = new CountDownLatch(1);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				for (NetworkClientListener listener : listeners) {
					listener.onRead(networkClient, exception);
				}
				countDownLatch.countDown();
			}
		};

		platformRunner.runAwait(task, countDownLatch);
	}

	/**
	 * Same pattern, calling onReadEof.
	 */
	public void notifyReadEof(NetworkClient networkClient) {
		CountDownLatch countDownLatch = new CountDownLatch(1);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				for (NetworkClientListener listener : listeners) {
					listener.onReadEof(networkClient);
				}
				countDownLatch.countDown();
			}
		};

		platformRunner.runAwait(task, countDownLatch);
	}

	/**
	 * Same pattern, calling onReconnecting.
	 */
	public void notifyReconnecting(NetworkClient networkClient) {
		CountDownLatch countDownLatch = new CountDownLatch(1);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				for (NetworkClientListener listener : listeners) {
					listener.onReconnecting(networkClient);
				}
				countDownLatch.countDown();
			}
		};

		platformRunner.runAwait(task, countDownLatch);
	}

	/**
	 * Same rule as notifyRead with the branches swapped: non-stream messages go through the
	 * runner.
	 */
	public void notifyWrite(NetworkClient networkClient, Message message) {
		if (message.getMessageType() != MessageType.STREAM_DATA) {
			CountDownLatch countDownLatch = new CountDownLatch(1);

			Runnable task = new Runnable() {

				@Override
				public void run() {
					for (NetworkClientListener listener : listeners) {
						listener.onWrite(networkClient, message);
					}
					countDownLatch.countDown();
				}
			};

			platformRunner.runAwait(task, countDownLatch);
		} else {
			// Stream data is delivered on the writing thread, without a latch.
			for (NetworkClientListener listener : listeners) {
				listener.onWrite(networkClient, message);
			}
		}
	}

	/**
	 * Write failures always go through the runner, whatever the message type.
	 */
	public void notifyWrite(NetworkClient networkClient, Message message, Exception exception) {
		CountDownLatch countDownLatch = new CountDownLatch(1);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				for (NetworkClientListener listener : listeners) {
					listener.onWrite(networkClient, message, exception);
				}
				countDownLatch.countDown();
			}
		};

		platformRunner.runAwait(task, countDownLatch);
	}
}
