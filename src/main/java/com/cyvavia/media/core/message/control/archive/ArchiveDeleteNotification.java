package com.cyvavia.media.core.message.control.archive;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.NotificationMessage;
import com.cyvavia.media.core.pojo.archive.Archive;

/**
 * An <code>ArchiveDeleteNotification</code> announcing a deleted <code>Archive</code>.
 */
public class ArchiveDeleteNotification extends NotificationMessage {
	/**
	 * Holds the archive as it was passed in, not just its ID.
	 */
	protected final Archive archive;
	
	/**
	 * Create a new <code>ArchiveDeleteNotification</code> instance.
	 * 
	 * @param archive the deleted <code>Archive</code>
	 */
	public ArchiveDeleteNotification(Archive archive) {
		// Not tied to a request, so it carries no request ID.
		super(MessageType.ARCHIVE_DELETE_NOTIFICATION);
		
		this.archive = archive;
	}
	
	public static ArchiveDeleteNotification fromValue(byte[] messageValue) {
		String json = toJavaString(messageValue);
		// Gson fills archive from the JSON without running the constructor.
		return GSON.fromJson(json, ArchiveDeleteNotification.class);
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
