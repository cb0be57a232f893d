/*
 * Checked exception of kind GROUP_DOES_NOT_HAVE_ARCHIVE with no extra data; an optional message
 * becomes getMessage().
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class GroupDoesNotHaveArchiveException extends AgisMediaException
{
	private static final ErrorType ERROR_TYPE = ErrorType.GROUP_DOES_NOT_HAVE_ARCHIVE;
	
	public GroupDoesNotHaveArchiveException()
	{
		super(ERROR_TYPE);
	}

	public GroupDoesNotHaveArchiveException(final String message)
	{
		super(ERROR_TYPE, message);
	}
}
