/*
 * Checked exception of kind OBJECT_DOES_NOT_EXIST with no extra data; an optional message becomes
 * getMessage().
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class ObjectDoesNotExistException extends AgisMediaException
{
	private static final ErrorType ERROR_TYPE = ErrorType.OBJECT_DOES_NOT_EXIST;
	
	public ObjectDoesNotExistException()
	{
		super(ERROR_TYPE);
	}
	
	public ObjectDoesNotExistException(final String message)
	{
		super(ERROR_TYPE, message);
	}
}
