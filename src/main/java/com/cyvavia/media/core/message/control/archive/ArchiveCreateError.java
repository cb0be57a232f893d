package com.cyvavia.media.core.message.control.archive;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.io.IOException;
import java.sql.SQLException;

/**
 * An <code>ArchiveCreateError</code> describing a problem encountered while processing a given
 * <code>ArchiveCreateRequest</code>. It provides details on the problem that occurred, along with data identifying the
 * original request.
 */
public class ArchiveCreateError extends ControlError {
	/**
	 * All three constructors tag the error with this type, whichever exception caused it.
	 */
	private static final MessageType MESSAGE_TYPE = MessageType.ARCHIVE_CREATE_ERROR;
	
	protected final long archiveId;
	protected final ArchiveCreateRequest.Body requestBody;
	
	/**
	 * Create a new <code>ArchiveCreateError</code> instance.
	 * 
	 * @param e the <code>AgisMediaException</code> that occurred
	 * @param requestId the value of the <code>requestId</code> field in the <code>ArchiveCreateRequest</code> that caused
	 * 			this <code>ArchiveCreateError</code> to be created
	 * @param requestBody the value of the <code>body</code> field in the <code>ArchiveCreateRequest</code> that caused this
	 * 			<code>ArchiveCreateError</code> to be created
	 */
	public ArchiveCreateError(AgisMediaException e, long requestId, ArchiveCreateRequest.Body requestBody) {
		super(MESSAGE_TYPE, e, requestId);
		
		// Set to -1 by every constructor. getArchiveId returns -1 without reading it.
		archiveId = -1L;
		// Kept by reference so the receiver gets the stream, track list and group IDs that were
		// asked for.
		this.requestBody = requestBody;
	}
	
	/**
	 * Create a new <code>ArchiveCreateError</code> instance.
	 * 
	 * @param e the <code>IOException</code> that occurred
	 * @param requestId the value of the <code>requestId</code> field in the <code>ArchiveCreateRequest</code> that caused
	 * 			this <code>ArchiveCreateError</code> to be created
	 * @param requestBody the value of the <code>body</code> field in the <code>ArchiveCreateRequest</code> that caused this
	 * 			<code>ArchiveCreateError</code> to be created
	 */
	public ArchiveCreateError(IOException e, long requestId, ArchiveCreateRequest.Body requestBody) {
		// IOException maps to ErrorType.IO in ControlError.
		super(MESSAGE_TYPE, e, requestId);
		
		archiveId = -1L;
		this.requestBody = requestBody;
	}
	
	/**
	 * Create a new <code>ArchiveCreateError</code> instance.
	 * 
	 * @param e the <code>SQLException</code> that occurred
	 * @param requestId the value of the <code>requestId</code> field in the <code>ArchiveCreateRequest</code> that caused
	 * 			this <code>ArchiveCreateError</code> to be created
	 * @param requestBody the value of the <code>body</code> field in the <code>ArchiveCreateRequest</code> that caused this
	 * 			<code>ArchiveCreateError</code> to be created
	 */
	public ArchiveCreateError(SQLException e, long requestId, ArchiveCreateRequest.Body requestBody) {
		// SQLException maps to ErrorType.SQL. The exception itself is not kept, only its message.
		super(MESSAGE_TYPE, e, requestId);
		
		archiveId = -1L;
		this.requestBody = requestBody;
	}
	
	public static ArchiveCreateError fromValue(byte[] messageValue) {
		String json = ControlMessage.toJavaString(messageValue);
		// Decoding uses the shared UTF-8 charset and Gson instance. The fields, including
		// requestId, are filled from the JSON rather than by a constructor.
		return ControlMessage.GSON.fromJson(json, ArchiveCreateError.class);
	}
	
	/**
	 * Returns the ID of the new <code>Archive</code>, which is always {@code -1}.
	 * 
	 * @return {@code -1}
	 */
	public long getArchiveId() {
		// Always -1, even if the JSON held another archiveId.
		return -1L;
	}
	
	/**
	 * Returns the value of the <code>body</code> field in the <code>ArchiveCreateRequest</code> that caused this
	 * <code>ArchiveCreateError</code> to be created.
	 * 
	 * @return the original <code>Body</code>
	 */
	public ArchiveCreateRequest.Body getRequestBody() {
		return requestBody;
	}
}
