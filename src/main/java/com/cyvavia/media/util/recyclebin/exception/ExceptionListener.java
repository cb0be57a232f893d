package com.cyvavia.media.util.recyclebin.exception;

/**
 * Base listener with an empty onException for subclasses to override.
 */
public class ExceptionListener {

	/**
	 * Handle the specified Exception
	 * 
	 * @param exception an Exception to handle
	 */
	public void onException(Exception exception) {		
	}
}
