package com.cyvavia.media.core.message.control.archive;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.io.IOException;
import java.sql.SQLException;

/**
 * An <code>ArchiveDeleteError</code> describing a problem encountered while processing a given
 * <code>ArchiveDeleteRequest</code>. It provides details on the problem that occurred, along with data identifying the
 * original request.
 */
public class ArchiveDeleteError extends ControlError {
	/**
	 * Every constructor tags the error with this type; the exception decides only the error kind
	 * and message.
	 */
	private static final MessageType MESSAGE_TYPE = MessageType.ARCHIVE_DELETE_ERROR;
	
	/**
	 * Kept by reference; it carries the archive ID named in the request.
	 */
	protected final ArchiveDeleteRequest.Body requestBody;
	
	/**
	 * Create a new <code>ArchiveDeleteError</code> instance.
	 * 
	 * @param e the <code>AgisMediaException</code> that occurred
	 * @param requestId the value of the <code>requestId</code> field in the <code>ArchiveDeleteRequest</code> that caused
	 * 			this <code>ArchiveDeleteError</code> to be created
	 * @param requestBody the value of the <code>body</code> field in the <code>ArchiveDeleteRequest</code> that caused this
	 * 			<code>ArchiveDeleteError</code> to be created
	 */
	public ArchiveDeleteError(AgisMediaException e, long requestId, ArchiveDeleteRequest.Body requestBody) {
		// Type and message come from the AgisMediaException itself.
		super(MESSAGE_TYPE, e, requestId);
		
		// Unlike ArchiveCreateError, this class has no archive ID field of its own; the ID lives
		// in the body.
		this.requestBody = requestBody;
	}
	
	/**
	 * Create a new <code>ArchiveDeleteError</code> instance.
	 * 
	 * @param e the <code>IOException</code> that occurred
	 * @param requestId the value of the <code>requestId</code> field in the <code>ArchiveDeleteRequest</code> that caused
	 * 			this <code>ArchiveDeleteError</code> to be created
	 * @param requestBody the value of the <code>body</code> field in the <code>ArchiveDeleteRequest</code> that caused this
	 * 			<code>ArchiveDeleteError</code> to be created
	 */
	public ArchiveDeleteError(IOException e, long requestId, ArchiveDeleteRequest.Body requestBody) {
		// Reported as ErrorType.IO by ControlError.
		super(MESSAGE_TYPE, e, requestId);
		
		this.requestBody = requestBody;
	}
	
	/**
	 * Create a new <code>ArchiveDeleteError</code> instance.
	 * 
	 * @param e the <code>SecurityException</code> that occurred
	 * @param requestId the value of the <code>requestId</code> field in the <code>ArchiveDeleteRequest</code> that caused
	 * 			this <code>ArchiveDeleteError</code> to be created
	 * @param requestBody the value of the <code>body</code> field in the <code>ArchiveDeleteRequest</code> that caused this
	 * 			<code>ArchiveDeleteError</code> to be created
	 */
	public ArchiveDeleteError(SecurityException e, long requestId, ArchiveDeleteRequest.Body requestBody) {
		// Reported as ErrorType.SECURITY. Only the exception's message travels, and it may be
		// null.
		super(MESSAGE_TYPE, e, requestId);
		
		this.requestBody = requestBody;
	}
	
	/**
	 * Create a new <code>ArchiveDeleteError</code> instance.
	 * 
	 * @param e the <code>SQLException</code> that occurred
	 * @param requestId the value of the <code>requestId</code> field in the <code>ArchiveDeleteRequest</code> that caused
	 * 			this <code>ArchiveDeleteError</code> to be created
	 * @param requestBody the value of the <code>body</code> field in the <code>ArchiveDeleteRequest</code> that caused this
	 * 			<code>ArchiveDeleteError</code> to be created
	 */
	public ArchiveDeleteError(SQLException e, long requestId, ArchiveDeleteRequest.Body requestBody) {
		// Reported as ErrorType.SQL.
		super(MESSAGE_TYPE, e, requestId);
		
		this.requestBody = requestBody;
	}
	
	public static ArchiveDeleteError fromValue(byte[] messageValue) {
		String json = ControlMessage.toJavaString(messageValue);
		// Decodes with the same charset and Gson instance that toValue uses. requestId and
		// requestBody are read from the JSON, not set by these constructors.
		return ControlMessage.GSON.fromJson(json, ArchiveDeleteError.class);
	}
	
	/**
	 * Returns the value of the <code>body</code> field in the <code>ArchiveDeleteRequest</code> that caused this
	 * <code>ArchiveDeleteError</code> to be created.
	 * 
	 * @return the original <code>Body</code>
	 */
	public ArchiveDeleteRequest.Body getRequestBody() {
		return requestBody;
	}
}
