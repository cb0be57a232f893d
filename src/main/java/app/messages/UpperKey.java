/*
 * Stores a key uppercased, keeping null as empty, together with a mode limited to 0, 1, 3 or 4.
 * Many getters return the same value under different names. getShortValue passes the value and 4
 * to FieldParser.lastChars. Equality requires a non-empty match, and hashCode uses the value.
 */
package app.messages;

import app.fields.FieldParser;

public class UpperKey {

	private	String		value;
	private int			mode = 0;
	
	public UpperKey() {
		value = new String();
		mode  = 0;
	}
	public UpperKey( String theKey ) {
		this( theKey, 0 );
	}
	public UpperKey( String theKey, int theMode ) {
		setValue(theKey);
		setMode(theMode);
	}

	public String getShortValue() {
		return truncate(4);
	}
	public String truncate(int maxLen) {
		return FieldParser.lastChars(value,maxLen);
	}
	public void setValue(String theValue) {
		// Uppercasing uses the device's default locale.
		value  = ( theValue != null ? theValue.toUpperCase() : new String() );
	}

	public String getValue() {
		return ( value != null ? value : "" );
	}
	public String getText() {return getValue();}
	public String getId() {return getValue();}
	public String getName() {return getValue();}
	public String getDisplayName() {return getValue();}
	public String getNumber() {return getValue();}
	public String getKey() {return getValue();}
	public String getRouteId() {return getValue();}
	public String getRouteName() {return getValue();}
	public String trim() {return getValue().trim();}
	public int length3() {return length();}

	public void setMode(int msgMode) {
		// Any other mode, such as 2 or -1, falls back to 0.
		if ( (msgMode == 0 ) ||
			 (msgMode == 1) || 
			 (msgMode == 3) ||
			 (msgMode == 4) ) {
			mode = msgMode;
		} else {
			mode = 0;
		}
	}

	public int getMode() {
		return mode;
	}
	/**
	 * Returns the number of characters in the value.
	 * @return the length, or 0 when there is no value
	 */
	public int length() {
		return  ( value != null ? value.length() : 0 );
	}

	@Override
	public boolean equals(Object o) {
		if ( o != null && o instanceof UpperKey ) {
			// Two empty keys are never equal, even though they share a hash code; equal keys
			// always have equal hashes, which hash-based collections need.
			return ( getValue().length() > 0 && getValue().equals(((UpperKey) o).getValue()));
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
	}
}
