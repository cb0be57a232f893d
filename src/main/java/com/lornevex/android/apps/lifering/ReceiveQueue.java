package com.lornevex.android.apps.lifering;

import java.util.concurrent.LinkedBlockingQueue;

import app.protocol.message.Packet;

/**
 * Packets the link service received. One worker thread, started with the first packet, hands
 * them in arrival order to the message processor.
 */
public class ReceiveQueue {

	private final LinkedBlockingQueue<Packet> packets;
	private volatile boolean busy;
	private Thread worker;

	public ReceiveQueue(LinkedBlockingQueue<Packet> packets) {
		this.packets = packets;
	}

	public void enqueue(Packet packet) {
		packets.add(packet);
		startWorker();
	}

	/** Idle while no packet waits and none is being routed. */
	public boolean isIdle() {
		return packets.isEmpty() && !busy;
	}

	public void clear() {
		packets.clear();
	}

	public int size() {
		return packets.size();
	}

	private synchronized void startWorker() {
		if (worker != null) {
			return;
		}
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Packet packet = packets.take();
						busy = true;
						try {
							LifeRingApplication.getInstance().getMessageProcessor().routeMessage(packet);
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							busy = false;
						}
					}
				} catch (InterruptedException ex) {
					// the application is going away
				}
			}
		}, "receive-queue");
		worker.setDaemon(true);
		worker.start();
	}
}
