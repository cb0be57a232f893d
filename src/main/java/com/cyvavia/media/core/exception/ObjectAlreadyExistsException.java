/*
 * Checked exception of kind OBJECT_ALREADY_EXISTS with no extra data; an optional message becomes
 * getMessage().
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class ObjectAlreadyExistsException extends AgisMediaException
{
	private static final ErrorType ERROR_TYPE = ErrorType.OBJECT_ALREADY_EXISTS;
	
	public ObjectAlreadyExistsException()
	{
		super(ERROR_TYPE);
	}
	
	public ObjectAlreadyExistsException(final String message)
	{
		super(ERROR_TYPE, message);
	}
}
