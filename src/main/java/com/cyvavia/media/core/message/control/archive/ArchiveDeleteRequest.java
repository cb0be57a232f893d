package com.cyvavia.media.core.message.control.archive;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.RequestMessage;

/**
 * An <code>ArchiveDeleteRequest</code> which requests the deletion of an <code>Archive</code>.
 */
public class ArchiveDeleteRequest extends RequestMessage {
	public static class Body {
		protected final long archiveId;
		
		/**
		 * Create a new <code>Body</code> instance.
		 * 
		 * @param archiveId the ID of the <code>Archive</code> to be deleted
		 */
		public Body(long archiveId) {
			this.archiveId = archiveId;
		}
		
		/**
		 * Returns the ID of the <code>Archive</code> to be deleted.
		 * 
		 * @return the <code>Archive</code> ID
		 */
		public long getArchiveId() {
			return archiveId;
		}
	}
	
	protected final Body body;
	
	/**
	 * Create a new <code>ArchiveDeleteRequest</code> instance.
	 * 
	 * @param archiveId the ID of the <code>Archive</code> to be deleted
	 */
	public ArchiveDeleteRequest(long archiveId) {
		// Wraps the ID in a Body so error messages can carry it back.
		this(new Body(archiveId));
	}
	
	/**
	 * Create a new <code>ArchiveDeleteRequest</code> instance.
	 * 
	 * @param body the Body
	 */
	public ArchiveDeleteRequest(Body body) {
		// Each new request takes the next ID from the shared counter.
		super(MessageType.ARCHIVE_DELETE_REQUEST);
		
		this.body = body;
	}
	
	public static ArchiveDeleteRequest fromValue(byte[] messageValue) {
		String json = toJavaString(messageValue);
		// The decoded request keeps the ID from the JSON; the counter is not advanced.
		return GSON.fromJson(json, ArchiveDeleteRequest.class);
	}
	
	public Body getBody() {
		return body;
	}
}
