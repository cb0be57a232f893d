/*
 * Carries an archive identifier on a data message whose message type the caller chooses; the id is
 * fixed at construction and read back through its getter. Because toValue always throws, instances
 * cannot be turned into bytes through the shared value path.
 */
package com.cyvavia.media.core.message.data.archive;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.data.DataMessage;

public class ArchiveData extends DataMessage
{
	//==================================================================================================
	// Class: 
	
	//==================================================================================================
	// Instance: 
	
	protected final long archiveId;

	//==================================================================================================
	// Constructor: 
	
	public ArchiveData(MessageType messageType, long archiveId)
	{
		super(messageType);
		// archiveId is final, so one instance always refers to the same archive.
		this.archiveId = archiveId;
	}
	
	//==================================================================================================
	// Public: 

	public long getArchiveId()
	{
		return archiveId;
	}

	//--------------------------------------------------------------------------------------------------
	// Value: 
	
	/**
	 * Not supported for archive data.
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public byte[] toValue()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	//--------------------------------------------------------------------------------------------------

}
