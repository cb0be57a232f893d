package com.cyvavia.media.core.message.control.administrator;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.user.User;

/**
 * An <code>AdministratorCreateUserResponse</code> carrying the new <code>User</code> created in response to an
 * <code>AdministratorCreateUserRequest</code>.
 */
public class AdministratorCreateUserResponse extends ResponseMessage {
	protected final User user;
	
	/**
	 * Create a new <code>AdministratorCreateUserResponse</code> instance.
	 * 
	 * @param requestId the value of the <code>requestId</code> field in the <code>AdministratorCreateUserRequest</code>
	 * 			that caused this <code>AdministratorCreateUserResponse</code> to be created
	 * @param user the new <code>User</code>
	 */
	public AdministratorCreateUserResponse(long requestId, User user) {
		// requestId must be the value from the request this answers; it is stored as given, not
		// checked.
		super(MessageType.ADMINISTRATOR_CREATE_USER_RESPONSE, requestId);
		
		this.user = user;
	}
	
	public static AdministratorCreateUserResponse fromValue(byte[] messageValue) {
		String json = toJavaString(messageValue);
		// Gson rebuilds the object from the JSON alone; this constructor is not run.
		return GSON.fromJson(json, AdministratorCreateUserResponse.class);
	}
	
	/**
	 * Returns the new <code>User</code>.
	 * 
	 * @return the new user
	 */
	public User getUser() {
		return user;
	}
}
