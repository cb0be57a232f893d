/*
 * Checked exception of kind STREAM_PROFILE_ALREADY_EXISTS that records the long stream id passed
 * to either constructor.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class StreamProfileAlreadyExistsException extends AgisMediaException
{
    private static final ErrorType ERROR_TYPE = ErrorType.STREAM_PROFILE_ALREADY_EXISTS;
    
    protected final long streamId;
    
    public StreamProfileAlreadyExistsException(final long streamId)
    {
        super(ERROR_TYPE);
        this.streamId = streamId;
    }
    
    /**
     * Takes the message first and the stream id second; the message becomes getMessage() and the
     * id is read back with getStreamId().
     */
    public StreamProfileAlreadyExistsException(final String message, final long streamId)
    {
        super(ERROR_TYPE, message);
        this.streamId = streamId;
    }
    
    public long getStreamId() 
    {
        return streamId;
    }
}
