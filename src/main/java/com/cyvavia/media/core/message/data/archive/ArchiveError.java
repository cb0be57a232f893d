/*
 * Error message for archive handling that hands the caller's message type and error type unchanged
 * to ErrorMessage and adds no fields or behaviour of its own.
 */
package com.cyvavia.media.core.message.data.archive;

import com.cyvavia.media.core.errortype.ErrorType;
import com.cyvavia.media.core.message.ErrorMessage;
import com.cyvavia.media.core.message.MessageType;

public class ArchiveError extends ErrorMessage
{
	//==================================================================================================
	// Constructor: 
	
	public ArchiveError(MessageType messageType, ErrorType errorType)
	{
		super(messageType, errorType);
	}

	//--------------------------------------------------------------------------------------------------

}
