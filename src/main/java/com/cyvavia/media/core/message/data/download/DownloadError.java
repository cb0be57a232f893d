/*
 * Error message for download handling that passes the caller's message type and error type
 * unchanged to ErrorMessage and adds no state of its own.
 */
package com.cyvavia.media.core.message.data.download;

import com.cyvavia.media.core.errortype.ErrorType;
import com.cyvavia.media.core.message.ErrorMessage;
import com.cyvavia.media.core.message.MessageType;

public class DownloadError extends ErrorMessage
{
	//==================================================================================================
	// Constructor: 
	
	public DownloadError(MessageType messageType, ErrorType errorType)
	{
		super(messageType, errorType);
	}

	//--------------------------------------------------------------------------------------------------

}
