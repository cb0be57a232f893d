/*
 * Checked exception of kind ARCHIVE_DOES_NOT_EXIST with no extra data; the no-argument constructor
 * leaves getMessage() null.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class ArchiveDoesNotExistException extends AgisMediaException
{
	private static final ErrorType ERROR_TYPE = ErrorType.ARCHIVE_DOES_NOT_EXIST;
	
    public ArchiveDoesNotExistException()
    {
        super(ERROR_TYPE);
    }
    
    public ArchiveDoesNotExistException(final String message)
    {
        super(ERROR_TYPE, message);
    }
}
