package app.messages;

//LogHeader holds a message code, timestamp and label
public class LogHeader {

	/**
	 * Fields are package-private and only read here; they are set from within the package.
	 */
	long timestamp; 
	String label;
	int code;
	
	public long 	getTimestamp() { return timestamp; }
	public String 	getLabel() { return label; }
	public int 		getCode() { return code; }
	
}
