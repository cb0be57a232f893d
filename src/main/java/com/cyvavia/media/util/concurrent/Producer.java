package com.cyvavia.media.util.concurrent;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Producer
 * <br/>
 * @param <T> The type of object the producer delegates to a consumer.
 * <br/>
 */
public class Producer<T>
{

	/**
	 * Shared with a Consumer over the same queue. Null elements throw NullPointerException.
	 */
	protected final BlockingQueue<T> blockingQueue;

	/**
	 * Constructor.
	 * @param blockingQueue The delegate queue.
	 */
	public Producer (final BlockingQueue<T> blockingQueue)
	{
		this.blockingQueue = blockingQueue;
	}

	/**
	 * @see java.util.concurrent.BlockingQueue#add(java.lang.Object)
	 */
	public boolean add (final T e)
	{
		// Throws IllegalStateException when a bounded queue is full.
		return this.blockingQueue.add(e);
	}


	/**
	 * @see java.util.concurrent.BlockingQueue#addAll(java.util.Collection)
	 */
	public boolean addAll (final Collection<? extends T> c)
	{
		return this.blockingQueue.addAll(c);
	}


	/**
	 * @return the blockingQueue
	 */
	public BlockingQueue<T> getBlockingQueue ()
	{
		return this.blockingQueue;
	}


	/**
	 * @see java.util.concurrent.BlockingQueue#offer(java.lang.Object)
	 */
	public boolean offer (final T e)
	{
		// Returns false instead of throwing when a bounded queue is full.
		return this.blockingQueue.offer(e);
	}


	/**
	 * @throws InterruptedException
	 * @see java.util.concurrent.BlockingQueue#offer(java.lang.Object, long,
	 *      java.util.concurrent.TimeUnit)
	 */
	public boolean offer (final T e, final long timeout, final TimeUnit unit)
			throws InterruptedException
	{
		return this.blockingQueue.offer(e, timeout, unit);
	}


	/**
	 * @throws InterruptedException
	 * @see java.util.concurrent.BlockingQueue#put(java.lang.Object)
	 */
	public void put (final T e)
			throws InterruptedException
	{
		// Blocks while the queue is full, until space frees or the thread is interrupted.
		this.blockingQueue.put(e);
	}

}
