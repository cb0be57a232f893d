/*
 * Checked exception of kind STREAM_PROFILE_DOES_NOT_EXIST with no extra data; built without a
 * message, getMessage() returns null.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class StreamProfileDoesNotExistException extends AgisMediaException
{
    private static final ErrorType ERROR_TYPE = ErrorType.STREAM_PROFILE_DOES_NOT_EXIST;
    
    public StreamProfileDoesNotExistException()
    {
        super(ERROR_TYPE);
    }
    
    public StreamProfileDoesNotExistException(final String message)
    {
        super(ERROR_TYPE, message);
    }
}
