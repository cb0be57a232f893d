package com.cyvavia.media.util.concurrent.cyclicgate;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A gate for a fixed number of parties that never blocks: the last party to pass runs the action,
 * and the gate stays closed until reset.
 */
public class CyclicGate {

	protected final int parties;
	protected final Runnable action;
	protected final AtomicInteger passed = new AtomicInteger(0);

	public CyclicGate(int parties, Runnable action) {
		this.parties = parties;
		this.action = action;
	}

	public void passThrough() throws ClosedGateException {
		int n = passed.incrementAndGet();
		if (n > parties) {
			throw new ClosedGateException("All " + parties + " parties have passed the gate");
		}
		if (n == parties && action != null) {
			action.run();
		}
	}

	public void reset() {
		passed.set(0);
	}
}
