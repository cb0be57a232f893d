/*
 * Checked exception of kind STREAM_NOT_LIVE; its ERROR_TYPE constant is protected, so subclasses
 * and package code can read it.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class StreamNotLiveException extends AgisMediaException
{
    protected static final ErrorType ERROR_TYPE = ErrorType.STREAM_NOT_LIVE;
    
    public StreamNotLiveException()
    {
        super(ERROR_TYPE);
    }

    public StreamNotLiveException(final String message)
    {
        super(ERROR_TYPE, message);
    }
}
