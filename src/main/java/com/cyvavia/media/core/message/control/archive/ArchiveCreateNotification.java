package com.cyvavia.media.core.message.control.archive;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.NotificationMessage;
import com.cyvavia.media.core.pojo.archive.Archive;

/**
 * An <code>ArchiveCreateNotification</code> announcing a new <code>Archive</code>.
 */
public class ArchiveCreateNotification extends NotificationMessage {
	protected final Archive archive;
	
	/**
	 * Create a new <code>ArchiveCreateNotification</code> instance.
	 * 
	 * @param archive the new <code>Archive</code>
	 */
	public ArchiveCreateNotification(Archive archive) {
		// Carries no request ID; it is not tied to any request.
		super(MessageType.ARCHIVE_CREATE_NOTIFICATION);
		
		this.archive = archive;
	}
	
	public static ArchiveCreateNotification fromValue(byte[] messageValue) {
		String json = toJavaString(messageValue);
		// Gson fills archive straight from the JSON; the constructor is not run.
		return GSON.fromJson(json, ArchiveCreateNotification.class);
	}
	
	/**
	 * Returns the new <code>Archive</code>.
	 * 
	 * @return the new <code>Archive</code>
	 */
	public Archive getArchive() {
		return archive;
	}
}
