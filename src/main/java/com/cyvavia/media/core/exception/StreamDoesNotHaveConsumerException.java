/*
 * Checked exception of kind STREAM_DOES_NOT_HAVE_CONSUMER with no extra data; built without a
 * message, getMessage() returns null.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class StreamDoesNotHaveConsumerException extends AgisMediaException
{
    private static final ErrorType ERROR_TYPE = ErrorType.STREAM_DOES_NOT_HAVE_CONSUMER;
    
    public StreamDoesNotHaveConsumerException()
    {
        super(ERROR_TYPE);
    }
    
    public StreamDoesNotHaveConsumerException(final String message)
    {
        super(ERROR_TYPE, message);
    }
}
