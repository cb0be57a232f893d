/*
 * Stand-in for the presence SDK (package presence: the push-to-talk service's sign-in state and
 * contact list; closed, not published): only the members the app calls. No presence server is
 * reached, so the app is never signed in and the contact list stays empty.
 */
package presence;

/** One contact of the list: its name and status. */
public class Contact {
	private final String name;
	private final ContactStatus status;

	public Contact(String name, ContactStatus status) {
		this.name = name;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	/** Null while the contact is not available. */
	public ContactStatus getStatus() {
		return status;
	}
}
