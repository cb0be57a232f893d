package com.cyvavia.media.core.message.control.archive;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

/**
 * An <code>ArchiveUpdateError</code> describing a problem encountered while processing a given
 * <code>ArchiveUpdateRequest</code>. It provides details on the problem that occurred, along with data identifying the
 * original request.
 */
public class ArchiveUpdateError extends ControlError {
	/**
	 * Both constructors tag the error with this type; the exception sets only the error kind and
	 * message.
	 */
	private static final MessageType MESSAGE_TYPE = MessageType.ARCHIVE_UPDATE_ERROR;
	
	/**
	 * Kept by reference; it carries the archive ID and the ArchiveUpdate that were asked for.
	 */
	protected final ArchiveUpdateRequest.Body requestBody;
	
	/**
	 * Create a new <code>ArchiveUpdateError</code> instance.
	 * 
	 * @param e the <code>AgisMediaException</code> that occurred
	 * @param requestId the value of the <code>requestId</code> field in the <code>ArchiveUpdateRequest</code> that caused
	 * 			this <code>ArchiveUpdateError</code> to be created
	 * @param requestBody the value of the <code>body</code> field in the <code>ArchiveUpdateRequest</code> that caused this
	 * 			<code>ArchiveUpdateError</code> to be created
	 */
	public ArchiveUpdateError(AgisMediaException e, long requestId, ArchiveUpdateRequest.Body requestBody) {
		// Error type and message come from the AgisMediaException.
		super(MESSAGE_TYPE, e, requestId);
		
		this.requestBody = requestBody;
	}
	
	/**
	 * Create a new <code>ArchiveUpdateError</code> instance.
	 * 
	 * @param e the <code>SQLException</code> that occurred
	 * @param requestId the value of the <code>requestId</code> field in the <code>ArchiveUpdateRequest</code> that caused
	 * 			this <code>ArchiveUpdateError</code> to be created
	 * @param requestBody the value of the <code>body</code> field in the <code>ArchiveUpdateRequest</code> that caused this
	 * 			<code>ArchiveUpdateError</code> to be created
	 */
	public ArchiveUpdateError(SQLException e, long requestId, ArchiveUpdateRequest.Body requestBody) {
		// SQLException is reported as ErrorType.SQL, and only its message is kept.
		super(MESSAGE_TYPE, e, requestId);
		
		this.requestBody = requestBody;
	}
	
	public static ArchiveUpdateError fromValue(byte[] messageValue) {
		String json = ControlMessage.toJavaString(messageValue);
		// requestId and requestBody are read from the JSON; these constructors are not run when
		// decoding.
		return ControlMessage.GSON.fromJson(json, ArchiveUpdateError.class);
	}
	
	/**
	 * Returns the value of the <code>body</code> field in the <code>ArchiveUpdateRequest</code> that caused this
	 * <code>ArchiveUpdateError</code> to be created.
	 * 
	 * @return the original <code>Body</code>
	 */
	public ArchiveUpdateRequest.Body getRequestBody() {
		return requestBody;
	}
}
