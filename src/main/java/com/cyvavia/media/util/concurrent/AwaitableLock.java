/*
 * Pairs a reentrant lock with a semaphore that starts with no permits, letting one thread block in
 * await until another calls signal. The two are independent: lock and unlock guard a section,
 * while each signal adds one permit and each await takes one. Every call but await logs at FINER
 * with the thread id.
 */
package com.cyvavia.media.util.concurrent;

import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AwaitableLock 
 * <br/>
 */
public class AwaitableLock
{
	private static final Logger logger = Logger.getLogger (AwaitableLock.class.getName());

	private static final Level level = Level.FINER;

	/**
	 * Locks
	 */
	protected final Lock lock;
	
	/**
	 * Semaphore
	 */
	protected final Semaphore semaphore;
	
	
	public AwaitableLock ()
	{
		this.lock = new ReentrantLock ();
		// With zero permits the first await blocks; a signal given before any await is kept, so
		// two early signals let two later awaits pass.
		this.semaphore = new Semaphore (0);
	}
	
	/**
	 * @throws InterruptedException
	 */
	public void await ()
			throws InterruptedException
	{
		this.semaphore.acquire ();
	}

	public void awaitUninterruptibly ()
	{
		logger.log (level, "AwaitableLock.acquireUninterruptibly() enter, thread Id = " + Thread.currentThread().getId());
		// Waiting on the semaphore does not release the lock.
		this.semaphore.acquireUninterruptibly ();
		logger.log (level, "AwaitableLock.acquireUninterruptibly() exit, thread Id = " + Thread.currentThread().getId());
	}

	public void lock ()
	{
		logger.log (level, "AwaitableLock.lock() enter, thread Id = " + Thread.currentThread().getId());
		this.lock.lock ();
		logger.log (level, "AwaitableLock.lock() exit, thread Id = " + Thread.currentThread().getId());
	}

	public void signal ()
	{
		logger.log (level, "AwaitableLock.release() enter, thread Id = " + Thread.currentThread().getId());
		this.semaphore.release ();
		logger.log (level, "AwaitableLock.release() exit, thread Id = " + Thread.currentThread().getId());
	}

	public void unlock ()
	{
		logger.log (level, "AwaitableLock.unlock() enter, thread Id = " + Thread.currentThread().getId());
		this.lock.unlock ();
		logger.log (level, "AwaitableLock.unlock() exit, thread Id = " + Thread.currentThread().getId());
	}

	
}
