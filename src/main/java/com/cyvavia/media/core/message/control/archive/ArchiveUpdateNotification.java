package com.cyvavia.media.core.message.control.archive;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.NotificationMessage;
import com.cyvavia.media.core.pojo.archive.Archive;
import com.cyvavia.media.core.pojo.archive.ArchiveUpdate;

/**
 * An <code>ArchiveUpdateNotification</code> announcing an <code>ArchiveUpdate</code> applied to an <code>Archive</code>.
 */
public class ArchiveUpdateNotification extends NotificationMessage {
	/**
	 * Holds the archive as passed in together with the update, not a merged result. A receiver
	 * wanting the new state must apply archiveUpdate to it.
	 */
	protected final Archive outdatedArchive;
	protected final ArchiveUpdate archiveUpdate;
	
	/**
	 * Create a new <code>ArchiveUpdateNotification</code> instance.
	 * 
	 * @param outdatedArchive the outdated <code>Archive</code>
	 * @param archiveUpdate the <code>ArchiveUpdate</code> information
	 */
	public ArchiveUpdateNotification(Archive outdatedArchive, ArchiveUpdate archiveUpdate) {
		// Not tied to a request, so no request ID is carried.
		super(MessageType.ARCHIVE_UPDATE_NOTIFICATION);
		
		this.outdatedArchive = outdatedArchive;
		this.archiveUpdate = archiveUpdate;
	}
	
	public static ArchiveUpdateNotification fromValue(byte[] messageValue) {
		String json = toJavaString(messageValue);
		// Both fields come straight from the JSON; the constructor is not run.
		return GSON.fromJson(json, ArchiveUpdateNotification.class);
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
