/*
 * Checked exception of kind USER_INVALID_PASSWORD with no extra data; an optional message becomes
 * getMessage().
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class UserInvalidPasswordException extends AgisMediaException
{
	private static final ErrorType ERROR_TYPE = ErrorType.USER_INVALID_PASSWORD;

	public UserInvalidPasswordException()
	{
		super(ERROR_TYPE);
	}
	
	public UserInvalidPasswordException(final String message) 
	{
	    super(ERROR_TYPE, message);
	}
}
