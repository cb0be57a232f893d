package com.cyvavia.media.util.concurrent.cancelablelatch;

/**
 * Thrown to the threads waiting on a CancelableLatch that was canceled.
 */
public class CanceledLatchException extends Exception {

	public CanceledLatchException() {
		super("Latch was canceled");
	}
}
