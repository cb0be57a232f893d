/*
 * Checked exception of kind STREAM_ALREADY_HAS_CONSUMER with no extra data; built without a
 * message, getMessage() returns null.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class StreamAlreadyHasConsumerException extends AgisMediaException
{
    private static final ErrorType ERROR_TYPE = ErrorType.STREAM_ALREADY_HAS_CONSUMER;
    
    public StreamAlreadyHasConsumerException()
    {
        super(ERROR_TYPE);
    }
    
    public StreamAlreadyHasConsumerException(final String message)
    {
        super(ERROR_TYPE, message);
    }
}
