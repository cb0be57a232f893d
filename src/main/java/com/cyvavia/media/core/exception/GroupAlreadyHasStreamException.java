/*
 * Checked exception of kind GROUP_ALREADY_HAS_STREAM with no extra data; an optional message
 * becomes getMessage().
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class GroupAlreadyHasStreamException extends AgisMediaException
{
	private static final ErrorType ERROR_TYPE = ErrorType.GROUP_ALREADY_HAS_STREAM;
	
	public GroupAlreadyHasStreamException()
	{
		super(ERROR_TYPE);
	}
	
	public GroupAlreadyHasStreamException(final String message)
	{
		super(ERROR_TYPE, message);
	}
}
