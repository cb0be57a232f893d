/*
 * Pairs a display name with an AlertEntry target; the no-argument form has the name "Unknown" and
 * a null target.
 */
package app.messages;

public class NamedRef {
	public String		name;
	public AlertEntry	target;
	
	public NamedRef() {
		name = "Unknown";
	}
	
	public NamedRef( AlertEntry theTarget, String theName ) {
		target = theTarget;
		name = theName;
	}
}
