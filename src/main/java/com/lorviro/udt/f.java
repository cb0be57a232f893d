package com.lorviro.udt;

/**
 * Linger time, in seconds, within 0 to 65535; values below zero are
 * stored as zero.
 */
public class f extends Number implements Comparable<f> {

	/**
	 * A shared instance holding zero seconds.
	 */
	public static final f b = new f(0);

	public f(final int lingerSeconds) {

		// Only the upper bound is rejected. Negative values are clamped, so -5 is stored as 0.
		if (65535 < lingerSeconds) {
			throw new IllegalArgumentException(
					"lingerSeconds is out of range: 0 <= linger <= 65535");
		}

		this.a = lingerSeconds <= 0 ? 0 : lingerSeconds;

	}

	/** number of seconds */
	final int a;

	@Override
	public int compareTo(final f that) {
		return this.a - that.a;
	}

	@Override
	public double doubleValue() {
		return a;
	}

	/**
	 * Equality and hashCode both depend only on a, so equal values always hash alike.
	 */
	@Override
	public boolean equals(final Object that) {
		if (that instanceof f) {
			return ((f) that).a == this.a;
		} else {
			return false;
		}
	}

	@Override
	public float floatValue() {
		return a;
	}

	@Override
	public int hashCode() {
		return a;
	}

	@Override
	public int intValue() {
		return a;
	}

	@Override
	public long longValue() {
		return a;
	}

	@Override
	public String toString() {
		return String.valueOf(a);
	}

}
