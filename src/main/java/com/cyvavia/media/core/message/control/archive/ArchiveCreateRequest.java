package com.cyvavia.media.core.message.control.archive;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.RequestMessage;
import com.cyvavia.media.core.track.TrackList;

import java.util.List;

/**
 * An <code>ArchiveCreateRequest</code> which requests the creation of an <code>Archive</code>.
 */
public class ArchiveCreateRequest extends RequestMessage {
	/**
	 * Error messages keep this body by reference, so these values return with a failed create.
	 */
	public static class Body {
		protected final long streamId;
		protected final TrackList trackList;
		
		protected final String description;
		protected final long retention;
		protected final List<Long> groupIds;
		
		/**
		 * Create a new <code>Body</code> instance.
		 * 
		 * @param streamId the stream to be archived
		 * @param trackList the <code>TrackList</code> of archive data
		 * @param description a brief description of the new <code>Archive</code>
		 * @param retention the retention of the new <code>Archive</code>
		 * @param groupIds a <code>List</code> of IDs for groups which contain the new <code>Archive</code>
		 */
		public Body(long streamId, TrackList trackList, String description, long retention, List<Long> groupIds) {
			this.streamId = streamId;
			this.trackList = trackList;
			
			this.description = description;
			this.retention = retention;
			// The list and track list are stored as given, without copying. Later changes by the
			// caller show up in the body and in what gets serialized.
			this.groupIds = groupIds;
		}
		
		/**
		 * Returns the description of the new <code>Archive</code>.
		 * 
		 * @return the new <code>Archive</code> description
		 */
		public String getDescription() {
			return description;
		}
		
		/**
		 * Returns a <code>List</code> of IDs for groups which contain the new <code>Archive</code>.
		 * 
		 * @return a <code>List</code> of group IDs
		 */
		public List<Long> getGroupIds() {
			return groupIds;
		}
		
		/**
		 * Returns the retention of the new <code>Archive</code>.
		 * 
		 * @return the retention of the new <code>Archive</code>
		 */
		public long getRetention() {
			return retention;
		}
		
		/**
		 * Returns the ID of the stream to be archived.
		 * 
		 * @return the archive data stream ID
		 */
		public long getStreamId() {
			return streamId;
		}
		
		/**
		 * Returns the <code>TrackList</code> of archive data.
		 * 
		 * @return the <code>TrackList</code> of archive data
		 */
		public TrackList getTrackList() {
			return trackList;
		}
	}
	
	protected final Body body;
	
	/**
	 * Create a new <code>ArchiveCreateRequest</code> instance.
	 * 
	 * @param streamId the stream to be archived
	 * @param trackList the <code>TrackList</code> of archive data
	 * @param description a brief description of the new <code>Archive</code>
	 * @param retention the retention of the new <code>Archive</code>
	 * @param groupIds a <code>List</code> of IDs for groups which contain the new <code>Archive</code>
	 */
	public ArchiveCreateRequest(
				long streamId, TrackList trackList, String description, long retention, List<Long> groupIds
			) {
		// Delegates to the constructor below, which draws the single request ID.
		this(new Body(streamId, trackList, description, retention, groupIds));
	}
	
	/**
	 * Create a new <code>ArchiveCreateRequest</code> instance.
	 * 
	 * @param body the Body
	 */
	public ArchiveCreateRequest(Body body) {
		// A fresh request ID is taken here for every new request; reusing a Body still yields a
		// new ID.
		super(MessageType.ARCHIVE_CREATE_REQUEST);
		
		this.body = body;
	}
	
	public static ArchiveCreateRequest fromValue(byte[] messageValue) {
		String json = toJavaString(messageValue);
		// Gson fills the fields from the JSON, so the decoded request keeps the sender's ID and
		// the shared counter is not advanced.
		return GSON.fromJson(json, ArchiveCreateRequest.class);
	}
	
	public Body getBody() {
		return body;
	}
}
