package com.lornevex.android.apps.lifering.voicecall;

/**
 * Whether the caller hears ringback: only while an outgoing call rings at the other end.
 */
public final class RingbackDetector {

	public enum RingbackResult {
		NONE,
		OUTGOING_RINGBACK
	}

	private RingbackDetector() {
	}

	public static RingbackResult resolveRingback(String direction, String state) {
		if ("outgoing".equals(direction) && "ringing".equals(state)) {
			return RingbackResult.OUTGOING_RINGBACK;
		}
		return RingbackResult.NONE;
	}
}
