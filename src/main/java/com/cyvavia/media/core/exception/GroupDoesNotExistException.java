/*
 * Checked exception of kind GROUP_DOES_NOT_EXIST with no extra data; an optional message becomes
 * getMessage().
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class GroupDoesNotExistException extends AgisMediaException
{
	private static final ErrorType ERROR_TYPE = ErrorType.GROUP_DOES_NOT_EXIST;
	
	public GroupDoesNotExistException()
	{
		super(ERROR_TYPE);
	}
	
	public GroupDoesNotExistException(final String message)
	{
		super(ERROR_TYPE, message);
	}
}
