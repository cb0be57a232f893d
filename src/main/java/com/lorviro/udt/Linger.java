package com.lorviro.udt;

/**
 * Linger time, in seconds, within 0 to 65535; values below zero are
 * stored as zero.
 */
public class Linger extends Number implements Comparable<Linger> {

	/**
	 * A shared instance holding zero seconds.
	 */
	public static final Linger ZERO = new Linger(0);

	public Linger(final int lingerSeconds) {

		// Only the upper bound is rejected. Negative values are clamped, so -5 is stored as 0.
		if (65535 < lingerSeconds) {
			throw new IllegalArgumentException(
					"lingerSeconds is out of range: 0 <= linger <= 65535");
		}

		this.seconds = lingerSeconds <= 0 ? 0 : lingerSeconds;

	}

	/** number of seconds */
	final int seconds;

	@Override
	public int compareTo(final Linger that) {
		return this.seconds - that.seconds;
	}

	@Override
	public double doubleValue() {
		return seconds;
	}

	/**
	 * Equality and hashCode both depend only on seconds, so equal values always hash alike.
	 */
	@Override
	public boolean equals(final Object that) {
		if (that instanceof Linger) {
			return ((Linger) that).seconds == this.seconds;
		} else {
			return false;
		}
	}

	@Override
	public float floatValue() {
		return seconds;
	}

	@Override
	public int hashCode() {
		return seconds;
	}

	@Override
	public int intValue() {
		return seconds;
	}

	@Override
	public long longValue() {
		return seconds;
	}

	@Override
	public String toString() {
		return String.valueOf(seconds);
	}

}
