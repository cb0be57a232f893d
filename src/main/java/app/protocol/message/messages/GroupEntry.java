package app.protocol.message.messages;

import app.messages.Label;

/**
 * One row of the application's group list: the group name and its entry type.
 */
public class GroupEntry {
	private Label identity;
	private long type;

	public void setIdentity(Label identity) {
		this.identity = identity;
	}

	public void setType(long type) {
		this.type = type;
	}
}
