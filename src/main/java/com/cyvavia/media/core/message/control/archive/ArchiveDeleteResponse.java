package com.cyvavia.media.core.message.control.archive;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.archive.Archive;

/**
 * An <code>ArchiveDeleteResponse</code> carrying the <code>Archive</code> deleted in response to an
 * <code>ArchiveDeleteRequest</code>.
 */
public class ArchiveDeleteResponse extends ResponseMessage {
	/**
	 * Holds the deleted Archive itself, not only its ID.
	 */
	protected final Archive archive;
	
	/**
	 * Create a new <code>ArchiveDeleteResponse</code> instance.
	 * 
	 * @param requestId the value of the <code>requestId</code> field in the <code>ArchiveDeleteRequest</code> that caused
	 * 			this <code>ArchiveDeleteResponse</code> to be created
	 * @param archive the deleted <code>Archive</code>
	 */
	public ArchiveDeleteResponse(long requestId, Archive archive) {
		// requestId must echo the ArchiveDeleteRequest's ID; it is stored unchecked.
		super(MessageType.ARCHIVE_DELETE_RESPONSE, requestId);
		
		this.archive = archive;
	}
	
	public static ArchiveDeleteResponse fromValue(byte[] messageValue) {
		String json = toJavaString(messageValue);
		// Fields are read straight from the JSON; this constructor is not run.
		return GSON.fromJson(json, ArchiveDeleteResponse.class);
	}
	
	/**
	 * Returns the deleted <code>Archive</code>.
	 * 
	 * @return the deleted <code>Archive</code>
	 */
	public Archive getArchive() {
		return archive;
	}
}
