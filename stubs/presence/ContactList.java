/*
 * Stand-in for the presence SDK (package presence: the push-to-talk service's sign-in state and
 * contact list; closed, not published): only the members the app calls. No presence server is
 * reached, so the app is never signed in and the contact list stays empty.
 */
package presence;

import java.util.ArrayList;

/** The contacts of the signed-in account, in list order. */
public class ContactList extends ArrayList<Contact> {
}
