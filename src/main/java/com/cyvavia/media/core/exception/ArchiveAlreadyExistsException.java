/*
 * Checked exception of kind ARCHIVE_ALREADY_EXISTS with no extra data; the no-argument constructor
 * leaves getMessage() null.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class ArchiveAlreadyExistsException extends AgisMediaException
{
	private static final ErrorType ERROR_TYPE = ErrorType.ARCHIVE_ALREADY_EXISTS;
	
    public ArchiveAlreadyExistsException()
    {
        super(ERROR_TYPE);
    }
    
    public ArchiveAlreadyExistsException(final String message)
    {
        super(ERROR_TYPE, message);
    }
}
