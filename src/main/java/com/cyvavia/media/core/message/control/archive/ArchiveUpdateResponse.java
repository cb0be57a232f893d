package com.cyvavia.media.core.message.control.archive;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.archive.Archive;
import com.cyvavia.media.core.pojo.archive.ArchiveUpdate;

/**
 * An <code>ArchiveUpdateResponse</code> carrying the <code>Archive</code> update made in response to an
 * <code>ArchiveUpdateRequest</code>.
 */
public class ArchiveUpdateResponse extends ResponseMessage {
	/**
	 * Like ArchiveUpdateNotification, this carries the archive as passed in plus the update, not a
	 * merged archive.
	 */
	protected final Archive outdatedArchive;
	protected final ArchiveUpdate archiveUpdate;
	
	/**
	 * Create a new <code>ArchiveUpdateResponse</code> instance.
	 * 
	 * @param requestId the value of the <code>requestId</code> field in the <code>ArchiveUpdateRequest</code> that caused
	 * 			this <code>ArchiveUpdateResponse</code> to be created
	 * @param outdatedArchive the outdated <code>Archive</code>
	 * @param archiveUpdate the <code>ArchiveUpdate</code> information
	 */
	public ArchiveUpdateResponse(long requestId, Archive outdatedArchive, ArchiveUpdate archiveUpdate) {
		// requestId must echo the ArchiveUpdateRequest's ID; it is stored unchecked.
		super(MessageType.ARCHIVE_UPDATE_RESPONSE, requestId);
		
		this.outdatedArchive = outdatedArchive;
		this.archiveUpdate = archiveUpdate;
	}
	
	public static ArchiveUpdateResponse fromValue(byte[] messageValue) {
		String json = toJavaString(messageValue);
		// Gson reads both fields and requestId from the JSON; this constructor is not run.
		return GSON.fromJson(json, ArchiveUpdateResponse.class);
	}
	
	/**
	 * Returns the <code>ArchiveUpdate</code> information.
	 * 
	 * @return the <code>ArchiveUpdate</code> information
	 */
	public ArchiveUpdate getArchiveUpdate() {
		return archiveUpdate;
	}
	
	/**
	 * Returns the outdated <code>Archive</code>.
	 * 
	 * @return the outdated <code>Archive</code>
	 */
	public Archive getOutdatedArchive() {
		return outdatedArchive;
	}
}
