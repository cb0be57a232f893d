package com.cyvavia.media.core.message.control.administrator;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.RequestMessage;

/**
 * An <code>AdministratorCreateUserRequest</code> which requests the creation of a new <code>User</code>.
 */
public class AdministratorCreateUserRequest extends RequestMessage {
	/**
	 * Error messages hold this body by reference, so it travels back unchanged with a failure.
	 */
	public static class Body {
		protected final String administratorUsername;
		protected final char[] administratorPassword;
		
		protected final String username;
		protected final String displayName;
		protected final char[] password;
		
		/**
		 * Create a new <code>Body</code> instance.
		 * 
		 * @param administratorUsername the administrator username
		 * @param administratorPassword the administrator password
		 * @param username the username of the new <code>User</code>
		 * @param displayName the display name of the new <code>User</code>
		 * @param password the password of the new <code>User</code>
		 */
		public Body(
					String administratorUsername, char[] administratorPassword,
					String username, String displayName, char[] password
				) {
			this.administratorUsername = administratorUsername;
			// The password arrays are stored and later returned without copying. Caller and body
			// share them, so clearing the caller's array also clears the body's.
			this.administratorPassword = administratorPassword;
			
			this.username = username;
			this.displayName = displayName;
			this.password = password;
		}
		
		/**
		 * Returns the administrator password.
		 * 
		 * @return the administrator password
		 */
		public char[] getAdministratorPassword() {
			return administratorPassword;
		}
		
		/**
		 * Returns the administrator username.
		 * 
		 * @return the administrator username
		 */
		public String getAdministratorUsername() {
			return administratorUsername;
		}
		
		/**
		 * Returns the display name of the new <code>User</code>.
		 * 
		 * @return the new user's display name
		 */
		public String getDisplayName() {
			return displayName;
		}
		
		/**
		 * Returns the password of the new <code>User</code>.
		 * 
		 * @return the new user's password
		 */
		public char[] getPassword() {
			return password;
		}
		
		/**
		 * Returns the username of the new <code>User</code>.
		 * 
		 * @return the new user's username
		 */
		public String getUsername() {
			return username;
		}
	}
	
	protected final Body body;
	
	/**
	 * Create a new <code>AdministratorCreateUserRequest</code> instance.
	 * 
	 * @param body the Body
	 */
	public AdministratorCreateUserRequest(Body body) {
		// Each new request takes a fresh ID here; building a Body alone does not.
		super(MessageType.ADMINISTRATOR_CREATE_USER_REQUEST);
		
		this.body = body;
	}
	
	/**
	 * Create a new <code>AdministratorCreateUserRequest</code> instance.
	 * 
	 * @param administratorUsername the administrator username
	 * @param administratorPassword the administrator password
	 * @param username the username of the new <code>User</code>
	 * @param displayName the display name of the new <code>User</code>
	 * @param password the password of the new <code>User</code>
	 */
	public AdministratorCreateUserRequest(
				String administratorUsername, char[] administratorPassword,
				String username, String displayName, char[] password
			) {
		// Delegates so that both constructors draw exactly one request ID.
		this(new Body(administratorUsername, administratorPassword, username, displayName, password));
	}
	
	/**
	 * The bytes must be UTF-8 JSON as written by toValue.
	 */
	public static AdministratorCreateUserRequest fromValue(byte[] messageValue) {
		String json = toJavaString(messageValue);
		// Gson sets the fields without calling the constructors, so the ID comes from the JSON and
		// the shared counter is not advanced.
		return GSON.fromJson(json, AdministratorCreateUserRequest.class);
	}
	
	public Body getBody() {
		return body;
	}
}
