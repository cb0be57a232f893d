package com.cyvavia.media.core.message.control.administrator;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

/**
 * An <code>AdministratorCreateUserError</code> describing a problem encountered while processing a given
 * <code>AdministratorCreateUserRequest</code>. It provides details on the problem that occurred, along with data
 * identifying the original request.
 */
public class AdministratorCreateUserError extends ControlError {
	/**
	 * Every error of this class is tagged with this one type, whichever exception built it.
	 */
	private static final MessageType MESSAGE_TYPE = MessageType.ADMINISTRATOR_CREATE_USER_ERROR;
	
	protected final long userId;
	protected final AdministratorCreateUserRequest.Body requestBody;
	
	/**
	 * Create a new <code>AdministratorCreateUserError</code> instance.
	 * 
	 * @param e the <code>AgisMediaException</code> that occurred
	 * @param requestId the value of the <code>requestId</code> field in the <code>AdministratorCreateUserRequest</code>
	 * 			that caused this <code>AdministratorCreateUserError</code> to be created
	 * @param requestBody the value of the <code>body</code> field in the <code>AdministratorCreateUserRequest</code> that
	 * 			caused this <code>AdministratorCreateUserError</code> to be created
	 */
	public AdministratorCreateUserError(
				AgisMediaException e, long requestId, AdministratorCreateUserRequest.Body requestBody
			) {
		super(MESSAGE_TYPE, e, requestId);
		
		// Always -1 here. getUserId ignores this field anyway, so a deserialized error also
		// reports -1.
		userId = -1L;
		// The original body is kept by reference and serialized with the error, together with the
		// request ID.
		this.requestBody = requestBody;
	}
	
	/**
	 * Create a new <code>AdministratorCreateUserError</code> instance.
	 * 
	 * @param e the <code>SQLException</code> that occurred
	 * @param requestId the value of the <code>requestId</code> field in the <code>AdministratorCreateUserRequest</code>
	 * 			that caused this <code>AdministratorCreateUserError</code> to be created
	 * @param requestBody the value of the <code>body</code> field in the <code>AdministratorCreateUserRequest</code> that
	 * 			caused this <code>AdministratorCreateUserError</code> to be created
	 */
	public AdministratorCreateUserError(
				SQLException e, long requestId, AdministratorCreateUserRequest.Body requestBody
			) {
		super(MESSAGE_TYPE, e, requestId);
		
		userId = -1L;
		this.requestBody = requestBody;
	}
	
	/**
	 * Decodes with the same charset and Gson instance that toValue uses. Gson fills the fields
	 * directly, so the request ID and body come from the JSON rather than from these constructors.
	 */
	public static AdministratorCreateUserError fromValue(byte[] messageValue) {
		String json = ControlMessage.toJavaString(messageValue);
		return ControlMessage.GSON.fromJson(json, AdministratorCreateUserError.class);
	}
	
	/**
	 * Returns the value of the <code>body</code> field in the <code>AdministratorCreateUserRequest</code> that caused this
	 * <code>AdministratorCreateUserError</code> to be created.
	 * 
	 * @return the <code>Body</code> of the original request
	 */
	public AdministratorCreateUserRequest.Body getRequestBody() {
		return requestBody;
	}
	
	public long getUserId() {
		// Returns the literal, not the userId field.
		return -1L;
	}
}
