/*
 * Checked exception of kind GROUP_DOES_NOT_HAVE_STREAM with no extra data; built without a
 * message, getMessage() returns null.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class GroupDoesNotHaveStreamException extends AgisMediaException
{
	private static final ErrorType ERROR_TYPE = ErrorType.GROUP_DOES_NOT_HAVE_STREAM;
	
	public GroupDoesNotHaveStreamException()
    {
        super(ERROR_TYPE);
    }
	
	public GroupDoesNotHaveStreamException(final String message)
    {
        super(ERROR_TYPE, message);
    }
}
