/*
 * Error message for one stream: it pairs an AgisMediaException, passed to ErrorMessage under the
 * fixed STREAM_ERROR type, with the id of the stream it concerns. The static fromValue rebuilds an
 * instance from JSON bytes using the string conversion and Gson instance of ControlMessage.
 */
package com.cyvavia.media.core.message.data.stream;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.ErrorMessage;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;

public class StreamError extends ErrorMessage
{
	//==================================================================================================
	// Class: 
	
	protected static final MessageType MESSAGE_TYPE = MessageType.STREAM_ERROR;
	//==================================================================================================
	// Instance: 
	
	protected final long streamId;

	//==================================================================================================
	// Constructor: 
	
	public StreamError(AgisMediaException ex, long streamId)
	{
		super(MESSAGE_TYPE, ex);
		this.streamId = streamId;
	}

	//==================================================================================================
	// Public: 
	
	//--------------------------------------------------------------------------------------------------
	// Value: 
	
	// STATIC 
	/**
	 * Factory method that constructs a StreamError from a byte[] (value) holding json.
	 * @param value
	 * @return newly instantiated StreamError corresponding to the input byte[].
	 */
	public static StreamError fromValue(byte[] value)
	{
        String json = ControlMessage.toJavaString(value);
        
		// Gson fills fields straight from the JSON text rather than through the constructor, so
		// streamId and the inherited error state come from the JSON keys.
		return ControlMessage.GSON.fromJson(json, StreamError.class);
	}
	
public long getStreamId(){
	return this.streamId;
}
	//--------------------------------------------------------------------------------------------------

}
