package com.cyvavia.media.core.message.control;

import com.cyvavia.media.core.errortype.ErrorType;
import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.ErrorMessage;
import com.cyvavia.media.core.message.MessageType;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A <code>ControlError</code> describing a problem encountered while processing a given <code>RequestMessage</code>.
 * It provides details on the problem that occurred, along with data identifying the original request.
 */
public class ControlError extends ErrorMessage {
	/**
	 * Copied from the failed request's getRequestId() so the receiver can match this error to the
	 * request it sent; it is stored as given and not checked.
	 */
	protected final long requestId;
	
	/**
	 * Create a new <code>ControlError</code> instance.
	 * 
	 * @param messageType the <code>MessageType</code> representing this message
	 * @param e the <code>AgisMediaException</code> that occurred
	 * @param requestId the value of the <code>requestId</code> field in the <code>RequestMessage</code> that caused this
	 * 			<code>ControlError</code> to be created
	 */
	public ControlError(MessageType messageType, AgisMediaException e, long requestId) {
		// The exception supplies both the error type and the text. Only the message string is
		// kept, not the exception or its cause.
		super(messageType, e.getErrorType(), e.getMessage());
		
		this.requestId = requestId;
	}
	
	/**
	 * Create a new <code>ControlError</code> instance.
	 * 
	 * @param messageType the <code>MessageType</code> representing this message
	 * @param e the <code>IOException</code> that occurred
	 * @param requestId the value of the <code>requestId</code> field in the <code>RequestMessage</code> that caused this
	 * 			<code>ControlError</code> to be created
	 */
	public ControlError(MessageType messageType, IOException e, long requestId) {
		// These constructors fix the error type by exception class: IOException gives IO,
		// SecurityException gives SECURITY and SQLException gives SQL, whatever the subclass. The
		// message may be null if the exception had none.
		super(messageType, ErrorType.IO, e.getMessage());
		
		this.requestId = requestId;
	}
	
	/**
	 * Create a new <code>ControlError</code> instance.
	 * 
	 * @param messageType the <code>MessageType</code> representing this message
	 * @param e the <code>SecurityException</code> that occurred
	 * @param requestId the value of the <code>requestId</code> field in the <code>RequestMessage</code> that caused this
	 * 			<code>ControlError</code> to be created
	 */
	public ControlError(MessageType messageType, SecurityException e, long requestId) {
		super(messageType, ErrorType.SECURITY, e.getMessage());
		
		this.requestId = requestId;
	}
	
	/**
	 * Create a new <code>ControlError</code> instance.
	 * 
	 * @param messageType the <code>MessageType</code> representing this message
	 * @param e the <code>SQLException</code> that occurred
	 * @param requestId the value of the <code>requestId</code> field in the <code>RequestMessage</code> that caused this
	 * 			<code>ControlError</code> to be created
	 */
	public ControlError(MessageType messageType, SQLException e, long requestId) {
		super(messageType, ErrorType.SQL, e.getMessage());
		
		this.requestId = requestId;
	}
	
	/**
	 * Returns the value of the <code>requestId</code> field in the <code>RequestMessage</code> that caused this
	 * <code>ControlError</code> to be created.
	 * 
	 * @return the original request ID
	 */
	public long getRequestId() {
		return requestId;
	}
}
