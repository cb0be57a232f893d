package com.cyvavia.media.util.concurrent;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Consumer
 * <br/>
 * @param <T> The type of object the consumer receives from a producer.
 * <br/>
 */
public class Consumer<T>
{
	
	/**
	 * Shared with a Producer over the same queue. Blocking and capacity depend on the queue
	 * supplied.
	 */
	protected final BlockingQueue<T> blockingQueue;
	
	public Consumer (final BlockingQueue<T> blockingQueue)
	{
		this.blockingQueue = blockingQueue;
	}

	/**
	 * @see java.util.concurrent.BlockingQueue#drainTo(java.util.Collection)
	 */
	public int drainTo (final Collection<? super T> c)
	{
		// Returns how many elements moved. Passing the queue itself throws
		// IllegalArgumentException.
		return this.blockingQueue.drainTo(c);
	}


	/**
	 * @see java.util.concurrent.BlockingQueue#drainTo(java.util.Collection,
	 *      int)
	 */
	public int drainTo (final Collection<? super T> c, final int maxElements)
	{
		return this.blockingQueue.drainTo(c, maxElements);
	}


	/**
	 * @return the blockingQueue
	 */
	public BlockingQueue<T> getBlockingQueue ()
	{
		return this.blockingQueue;
	}


	/**
	 * @see java.util.concurrent.BlockingQueue#peek()
	 */
	public T peek ()
	{
		// Returns null when the queue is empty, without removing anything.
		return this.blockingQueue.peek();
	}


	/**
	 * @see java.util.concurrent.BlockingQueue#poll()
	 */
	public T poll ()
	{
		// Returns null at once when the queue is empty.
		return this.blockingQueue.poll();
	}


	/**
	 * @throws InterruptedException
	 * @see java.util.concurrent.BlockingQueue#poll(long,
	 *      java.util.concurrent.TimeUnit)
	 */
	public T poll (final long timeout, final TimeUnit unit)
			throws InterruptedException
	{
		return this.blockingQueue.poll(timeout, unit);
	}


	/**
	 * @see java.util.concurrent.BlockingQueue#remove()
	 */
	public T remove ()
	{
		// Throws NoSuchElementException when the queue is empty.
		return this.blockingQueue.remove();
	}


	/**
	 * @see java.util.concurrent.BlockingQueue#remove(java.lang.Object)
	 */
	public boolean remove (final Object o)
	{
		return this.blockingQueue.remove(o);
	}


	/**
	 * @see java.util.concurrent.BlockingQueue#retainAll(java.util.Collection)
	 */
	public boolean retainAll (final Collection<?> c)
	{
		return this.blockingQueue.retainAll(c);
	}


	/**
	 * @throws InterruptedException
	 * @see java.util.concurrent.BlockingQueue#take()
	 */
	public T take ()
			throws InterruptedException
	{
		// Blocks until an element is available or the thread is interrupted.
		return this.blockingQueue.take();
	}

}
