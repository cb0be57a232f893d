package com.cyvavia.media.core.message.control.archive;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.archive.Archive;

import java.util.List;

/**
 * An <code>ArchiveCreateResponse</code> carrying the new <code>Archive</code> created in response to an
 * <code>ArchiveCreateRequest</code>.
 */
public class ArchiveCreateResponse extends ResponseMessage {
	protected final Archive archive;
	/**
	 * Sent alongside the archive rather than inside it, and stored as given without copying.
	 */
	protected final List<Long> groupIds;
	
	/**
	 * Create a new <code>ArchiveCreateResponse</code> instance.
	 * 
	 * @param requestId the value of the <code>requestId</code> field in the <code>ArchiveCreateRequest</code> that caused
	 * 			this <code>ArchiveCreateResponse</code> to be created
	 * @param archive the new <code>Archive</code>
	 * @param groupIds the IDs of the groups containing the new <code>Archive</code>
	 */
	public ArchiveCreateResponse(long requestId, Archive archive, List<Long> groupIds) {
		// requestId must echo the ArchiveCreateRequest's ID so the reply can be matched.
		super(MessageType.ARCHIVE_CREATE_RESPONSE, requestId);
		
		this.archive = archive;
		this.groupIds = groupIds;
	}
	
	public static ArchiveCreateResponse fromValue(byte[] messageValue) {
		String json = toJavaString(messageValue);
		// Decoded from UTF-8 JSON. The fields come from the JSON and this constructor is not run.
		return GSON.fromJson(json, ArchiveCreateResponse.class);
	}
	
	/**
	 * Returns the new <code>Archive</code>.
	 * 
	 * @return the new <code>Archive</code>
	 */
	public Archive getArchive() {
		return archive;
	}
	
	/**
	 * Returns the IDs of the groups containing the new <code>Archive</code>.
	 * 
	 * @return the group IDs
	 */
	public List<Long> getGroupIds() {
		return groupIds;
	}
}
