/*
 * Stand-in for the presence SDK (package presence: the push-to-talk service's sign-in state and
 * contact list; closed, not published): only the members the app calls. No presence server is
 * reached, so the app is never signed in and the contact list stays empty.
 */
package presence;

/** The account's contacts; without a presence server there are none. */
public class ContactBook {
	private final ContactList contacts = new ContactList();

	public ContactList getContacts() {
		return contacts;
	}
}
