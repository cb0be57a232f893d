/*
 * Checked exception of kind STREAM_ALREADY_EXISTS that records the long stream id passed to either
 * constructor.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class StreamAlreadyExistsException extends AgisMediaException
{
	private static final ErrorType ERROR_TYPE = ErrorType.STREAM_ALREADY_EXISTS;
	
	protected final long streamId;
	
	public StreamAlreadyExistsException(final long streamId)
	{
		super(ERROR_TYPE);
		this.streamId = streamId;
	}
	
	/**
	 * The message goes to getMessage(); the id is kept apart and read back with getStreamId().
	 */
	public StreamAlreadyExistsException(final String message, final long streamId)
	{
		super(ERROR_TYPE, message);
		this.streamId = streamId;
	}
	
	public long getStreamId() 
    {
        return streamId;
    }
}
