/*
 * Stand-in for the presence SDK (package presence: the push-to-talk service's sign-in state and
 * contact list; closed, not published): only the members the app calls. No presence server is
 * reached, so the app is never signed in and the contact list stays empty.
 */
package presence;

/** The own sign-in state; without a presence server the app is never signed in. */
public class PresenceState {
	/** Null while not signed in. */
	public PresenceStatus getStatus() {
		return null;
	}

	public boolean isSignedIn() {
		return false;
	}

	/** Whether the own account appears in its contact list; never while not signed in. */
	public boolean isSelfListed() {
		return false;
	}
}
