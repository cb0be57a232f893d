package com.cyvavia.media.util.concurrent.cancelablelatch;

/**
 * A count down latch whose waiters can be released early by cancel(); they then get a
 * CanceledLatchException.
 */
public class CancelableLatch {

	protected int count;
	protected boolean canceled = false;

	public CancelableLatch(int count) {
		if (count < 0) {
			throw new IllegalArgumentException("count < 0");
		}
		this.count = count;
	}

	public synchronized void countDown() {
		if (count > 0) {
			count--;
			if (count == 0) {
				notifyAll();
			}
		}
	}

	public synchronized long getCount() {
		return count;
	}

	public synchronized void cancel() {
		canceled = true;
		notifyAll();
	}

	public synchronized boolean isCanceled() {
		return canceled;
	}

	public synchronized void await() throws InterruptedException, CanceledLatchException {
		while (count > 0 && !canceled) {
			wait();
		}
		if (canceled) {
			throw new CanceledLatchException();
		}
	}
}
