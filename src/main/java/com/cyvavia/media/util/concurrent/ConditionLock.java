/*
 * Lets one thread wait until another signals, using a condition of a reentrant lock and a flag
 * that remembers a signal. Callers must hold the lock, between lock and unlock, around await and
 * signal, or the condition throws IllegalMonitorStateException. All calls but await print their
 * thread id to standard output.
 */
package com.cyvavia.media.util.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ConditionLock 
 * <br/>
 */
public class ConditionLock
{
	/**
	 * Locks
	 */
	protected final Lock lock;
	
	/**
	 * Condition
	 */
	protected final Condition condition;

	/**
	 * True until a signal is given, and again once a waiter has taken that signal. Waiters loop on
	 * it to survive spurious wakeups.
	 */
	AtomicBoolean value;
	
	{
		this.lock = new ReentrantLock();
		this.condition = this.lock.newCondition ();
		this.value = new AtomicBoolean(Boolean.TRUE);
	}
	
	/**
	 * @throws InterruptedException
	 */
	public void await ()
			throws InterruptedException
	{
		while(this.value.get())
		{
			this.condition.await ();
		}
		// Setting the flag back consumes the signal, so several signals before one await count as
		// one.
		this.value.set(Boolean.TRUE);
	}

	public void awaitUninterruptibly ()
	{
		System.out.println("ConditionLock.awaitUninterruptibly() enter thread Id = " + Thread.currentThread().getId());
		while(this.value.get())
		{
			this.condition.awaitUninterruptibly ();
		}
		this.value.set(Boolean.TRUE);
		System.out.println("ConditionLock.awaitUninterruptibly() exit thread Id = " + Thread.currentThread().getId());
	}

	public void lock ()
	{
		System.out.println("ConditionLock.lock() enter thread Id = " + Thread.currentThread().getId());
		this.lock.lock ();
		System.out.println("ConditionLock.lock() exit thread Id = " + Thread.currentThread().getId());
	}

	public void signal ()
	{
		System.out.println("ConditionLock.signal() enter thread Id = " + Thread.currentThread().getId());
		// Clearing the flag first lets the woken waiter leave its loop; with no waiter it stays
		// false and the next await returns at once.
		this.value.set(Boolean.FALSE);
		this.condition.signal ();
		System.out.println("ConditionLock.signal() exit thread Id = " + Thread.currentThread().getId());
	}

	public void unlock ()
	{
		System.out.println("ConditionLock.unlock() enter thread Id = " + Thread.currentThread().getId());
		this.lock.unlock ();
		System.out.println("ConditionLock.unlock() exit thread Id = " + Thread.currentThread().getId());
	}

	
}
