package app.messages;

//LogHeader is the payload of a VMF source frame: its URN, ID and name
public class LogHeader {

	/**
	 * Fields are package-private and only read here; they are set from within the package.
	 */
	long id; 
	String name;
	int urn;
	
	public long 	getId() { return id; }
	public String 	getName() { return name; }
	public int 		getUrn() { return urn; }
	
}
