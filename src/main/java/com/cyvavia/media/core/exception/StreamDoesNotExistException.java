/*
 * Checked exception of kind STREAM_DOES_NOT_EXIST with no extra data; an optional message becomes
 * getMessage().
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class StreamDoesNotExistException extends AgisMediaException
{
	private static final ErrorType ERROR_TYPE = ErrorType.STREAM_DOES_NOT_EXIST;
	
	public StreamDoesNotExistException()
	{
		super(ERROR_TYPE);
	}
	
	public StreamDoesNotExistException(final String message)
	{
		super(ERROR_TYPE, message);
	}
}
