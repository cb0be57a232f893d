package com.cyvavia.media.util.concurrent.cyclicgate;

/**
 * Thrown when a party passes a gate that all its parties have already passed.
 */
public class ClosedGateException extends Exception {

	public ClosedGateException(String message) {
		super(message);
	}
}
