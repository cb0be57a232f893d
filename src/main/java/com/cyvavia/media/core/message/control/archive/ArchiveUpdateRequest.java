package com.cyvavia.media.core.message.control.archive;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.RequestMessage;
import com.cyvavia.media.core.pojo.archive.ArchiveUpdate;

/**
 * An <code>ArchiveUpdateRequest</code> which requests an update of an <code>Archive</code>.
 */
public class ArchiveUpdateRequest extends RequestMessage {
	/**
	 * Error messages keep this body by reference, so the archive ID and update return with a
	 * failure.
	 */
	public static class Body {
		protected final long archiveId;
		protected final ArchiveUpdate archiveUpdate;
		
		/**
		 * Create a new <code>Body</code> instance.
		 * 
		 * @param archiveId the ID of the <code>Archive</code> to be updated
		 * @param archiveUpdate the <code>ArchiveUpdate</code> information
		 */
		public Body(long archiveId, ArchiveUpdate archiveUpdate) {
			this.archiveId = archiveId;
			this.archiveUpdate = archiveUpdate;
		}
		
		/**
		 * Returns the ID of the <code>Archive</code> to be updated.
		 * 
		 * @return the <code>Archive</code> ID
		 */
		public long getArchiveId() {
			return archiveId;
		}
		
		/**
		 * Returns the <code>ArchiveUpdate</code> information.
		 * 
		 * @return the <code>ArchiveUpdate</code> information
		 */
		public ArchiveUpdate getArchiveUpdate() {
			return archiveUpdate;
		}
	}
	
	protected final Body body;
	
	/**
	 * Create a new <code>ArchiveUpdateRequest</code> instance.
	 * 
	 * @param archiveId the ID of the <code>Archive</code> to be updated
	 * @param archiveUpdate the <code>ArchiveUpdate</code> information
	 */
	public ArchiveUpdateRequest(long archiveId, ArchiveUpdate archiveUpdate) {
		// Delegates so the request ID is drawn once, by the constructor below.
		this(new Body(archiveId, archiveUpdate));
	}
	
	/**
	 * Create a new <code>ArchiveUpdateRequest</code> instance.
	 * 
	 * @param body the Body
	 */
	public ArchiveUpdateRequest(Body body) {
		// Each new request takes the next ID from the shared counter, even when a Body is reused.
		super(MessageType.ARCHIVE_UPDATE_REQUEST);
		
		this.body = body;
	}
	
	public static ArchiveUpdateRequest fromValue(byte[] messageValue) {
		String json = toJavaString(messageValue);
		// The decoded request keeps the sender's ID; the counter is not advanced.
		return GSON.fromJson(json, ArchiveUpdateRequest.class);
	}
	
	public Body getBody() {
		return body;
	}
}
