/*
 * Checked exception of kind GROUP_ALREADY_HAS_ARCHIVE with no extra data; an optional message
 * becomes getMessage().
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class GroupAlreadyHasArchiveException extends AgisMediaException
{
	private static final ErrorType ERROR_TYPE = ErrorType.GROUP_ALREADY_HAS_ARCHIVE;
	
	public GroupAlreadyHasArchiveException()
	{
		super(ERROR_TYPE);
	}

	public GroupAlreadyHasArchiveException(final String message)
	{
		super(ERROR_TYPE, message);
	}
}
