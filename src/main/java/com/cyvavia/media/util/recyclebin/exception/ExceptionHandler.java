package com.cyvavia.media.util.recyclebin.exception;

/**
 * Base handler whose handleException does nothing; subclasses override it to act.
 */
public class ExceptionHandler {
	
	/**
	 * Handle the specified Exception
	 * 
	 * @param exception an Exception to handle
	 */
	public void handleException(Exception exception) {
	}

}
