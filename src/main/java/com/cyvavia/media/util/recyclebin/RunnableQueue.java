package com.cyvavia.media.util.recyclebin;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A simple queue of Runnable objects.
 *
 */
public class RunnableQueue {

	/**
	 * The blocking queue used to store pending Runnables.
	 */
	protected final BlockingQueue<Runnable> queue;

	/**
	 * Creates a new <code>RunnableQueue</code> with an {@link LinkedBlockingQueue} with unbounded capacity. 
	 */
	public RunnableQueue() {
		// Unbounded, so producers are never blocked by a full queue.
		this( new LinkedBlockingQueue<Runnable>() );
	}

	/**
	 * Creates a new <code>RunnableQueue</code> with an {@link LinkedBlockingQueue} with the given capacity. 
	 * 
	 * @param capacity
	 * The capacity of the underlying queue.
	 */
	public RunnableQueue( final int capacity ) {
		// Capacity must be positive, otherwise LinkedBlockingQueue throws
		// IllegalArgumentException.
		this( new LinkedBlockingQueue<Runnable>( capacity ) );
	}

	/**
	 * Creates a new <code>RunnableQueue</code> that will use the given queue. 
	 * 
	 * @param queue
	 * The <code>BlockingQueue</code> to write to and read from.
	 */
	public RunnableQueue( final BlockingQueue<Runnable> queue ) {
		// The given queue is kept itself, so anyone else holding it shares its contents.
		this.queue = queue;
	}

}
