/*
 * Checked exception of kind SAMPLE_DOES_NOT_EXIST with no extra data; built without a message,
 * getMessage() returns null.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class SampleDoesNotExistException extends AgisMediaException
{
    private static final ErrorType ERROR_TYPE = ErrorType.SAMPLE_DOES_NOT_EXIST;
    
    public SampleDoesNotExistException()
    {
        super(ERROR_TYPE);
    }
    
    public SampleDoesNotExistException(final String message)
    {
        super(ERROR_TYPE, message);
    }
}
