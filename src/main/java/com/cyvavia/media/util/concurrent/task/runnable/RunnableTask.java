package com.cyvavia.media.util.concurrent.task.runnable;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A task run on a shared executor: once (start, schedule) or at a fixed rate. Every run calls
 * handleEnter, handleRun and handleExit in that order. The task can be cancelled and started again,
 * so one task object serves many runs.
 */
public abstract class RunnableTask implements Runnable {

	private static final Logger logger = Logger.getLogger(RunnableTask.class.getName());

	protected final ScheduledExecutorService executor;

	protected final AtomicBoolean cancelled = new AtomicBoolean(false);

	protected final Semaphore enterSemaphore = new Semaphore(0);

	protected volatile Future<?> future = null;

	/**
	 * The thread running the task, or null between runs.
	 */
	protected volatile Thread runner = null;

	protected RunnableTask(ScheduledExecutorService executor) {
		this.executor = executor;
	}

	public boolean cancel() {
		return cancel(false);
	}

	/**
	 * Marks the task cancelled and stops its future runs. With interrupt, a thread blocked in the
	 * running task is interrupted (never the caller's own thread).
	 *
	 * @return true if the task was not cancelled before
	 */
	public boolean cancel(boolean interrupt) {
		boolean result = cancelled.compareAndSet(false, true);
		Future<?> f = future;
		if (f != null) {
			f.cancel(interrupt && Thread.currentThread() != runner);
		}
		return result;
	}

	protected void handleEnter() {
	}

	protected void handleExit() {
	}

	protected abstract void handleRun();

	public boolean isCancelled() {
		return cancelled.get();
	}

	@Override
	public void run() {
		runner = Thread.currentThread();
		// Decided before start() returns: a task cancelled after it was started still runs its
		// hooks, one cancelled before it ran (a scheduled run) does not.
		boolean cancelledBeforeRun = isCancelled();
		enterSemaphore.release();
		try {
			if (cancelledBeforeRun) {
				return;
			}
			handleEnter();
			try {
				handleRun();
			} catch (RuntimeException e) {
				logger.log(Level.SEVERE, null, e);
			}
			handleExit();
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, null, e);
			throw e;
		} finally {
			runner = null;
		}
	}

	/**
	 * Runs the task now on the executor and returns once it has begun.
	 */
	public void start() throws InterruptedException {
		cancelled.set(false);
		enterSemaphore.drainPermits();
		future = executor.submit(this);
		enterSemaphore.acquire();
	}

	public void schedule(long delay, TimeUnit unit) {
		cancelled.set(false);
		future = executor.schedule(this, delay, unit);
	}

	public void scheduleAtFixedRate(long initialDelay, long period, TimeUnit unit) {
		cancelled.set(false);
		future = executor.scheduleAtFixedRate(this, initialDelay, period, unit);
	}
}
