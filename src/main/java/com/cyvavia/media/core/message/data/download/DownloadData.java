/*
 * Abstract base for download data messages: it stores one final download id next to the message
 * type given by the subclass or caller, and adds no value encoding of its own.
 */
package com.cyvavia.media.core.message.data.download;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.data.DataMessage;

public abstract class DownloadData extends DataMessage
{
	//==================================================================================================
	// Instance: 

	protected final long downloadId;

	//==================================================================================================
	// Constructor: 

	public DownloadData(MessageType messageType, long downloadId)
	{
		super(messageType);
		// Subclasses read the id through getDownloadId or the protected field.
		this.downloadId = downloadId;
	}

	//==================================================================================================
	// Public: 

	public long getDownloadId()
	{
		return downloadId;
	}
	
	//--------------------------------------------------------------------------------------------------
	
}
