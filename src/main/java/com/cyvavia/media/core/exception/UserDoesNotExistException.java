/*
 * Checked exception of kind USER_DOES_NOT_EXIST with no extra data; an optional message becomes
 * getMessage().
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class UserDoesNotExistException extends AgisMediaException
{
	private static final ErrorType ERROR_TYPE = ErrorType.USER_DOES_NOT_EXIST;
	
	public UserDoesNotExistException()
	{
		super(ERROR_TYPE);
	}
	
	public UserDoesNotExistException(final String message)
	{
		super(ERROR_TYPE, message);
	}
}
