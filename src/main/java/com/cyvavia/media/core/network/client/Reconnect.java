/*
 * Produces growing reconnect delays in a range. getNextDelay returns the current delay and then
 * advances it by step, stopping at maximum. resetToMinimum and resetToRandom restart the sequence.
 * The delay methods are synchronized, so one instance can be shared across threads.
 */
package com.cyvavia.media.core.network.client;

import java.util.Random;
import java.util.concurrent.TimeUnit;

public class Reconnect {

	protected static final Random random = new Random();

	protected final int minimum;
	protected final int maximum;
	protected final int step;
	protected final TimeUnit timeUnit;

	protected int delay;

	protected Reconnect(int minimum, int maximum, int step, TimeUnit timeUnit) {
		this.minimum = minimum;
		this.maximum = maximum;
		this.step = step;
		this.timeUnit = timeUnit;

		delay = minimum;
	}

	public static Reconnect newReconnect(int minimum, int maximum, int step, TimeUnit timeUnit) {
		// Rejects a negative minimum, a minimum above maximum, or a negative step; a step of 0
		// keeps the delay fixed.
		if (minimum < 0 || minimum > maximum || step < 0) {
			throw new IllegalArgumentException();
		}

		return new Reconnect(minimum, maximum, step, timeUnit);
	}

	/**
	 * Returns the value before advancing: with 0, 30 and 5 the calls yield 0, 5, 10, 15, 20, 25,
	 * 30, 30.
	 */
	public synchronized int getNextDelay() {
		final int current = delay;

		// increase by step, capped at maximum
		long delay = this.delay + step;
		this.delay = (delay < maximum) ? (int)delay : maximum;

		return current;
	}

	public TimeUnit getTimeUnit() {
		return timeUnit;
	}

	public synchronized void resetToMinimum() {
		delay = minimum;
	}

	public synchronized void resetToRandom() {
		// nextInt(maximum - minimum + 1) gives 0 to maximum - minimum, so the result is minimum to
		// maximum inclusive, for example 0 to 30.
		delay = random.nextInt(maximum - minimum + 1) + minimum;
	}
}
