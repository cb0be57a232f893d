/*
 * Describes one net entry: a name cut to ten characters, an id, active and enabled flags, a count
 * and a weight. The string setters parse fields read from a definitions file: setDisplayName sets
 * the id, setLegacyName the active flag, setShortName the count, setLegacyShort the enabled flag
 * and setCallName the weight. format writes the same six fields back as one comma-separated line
 * with the flags as 0 or 1, so a line it writes can be parsed again. Two entries are equal when
 * their name and id match.
 */
package app.messages;

import app.fields.FieldParser;

import java.util.Locale;

public class NetInfo {
	private String  name;
	private int     id;
	private boolean active = false;
	private int     count;
	private boolean enabled;
	private double	weight;

	public NetInfo() {}

	public NetInfo( String newName, int theId, boolean isActive, int theCount, boolean theEnabled, double theWeight) {
		setName(newName);
		setId(theId);
		setActive(isActive);
		setCount(theCount);
		setEnabled(theEnabled);
		setWeight(theWeight);
	}

	public String format() {
		// Locale.US keeps a dot as the decimal separator, so the weight cannot add a comma that
		// would split the line, and %f writes six decimals (0.0 becomes "0.000000"). An empty name
		// is written as "---", which the book's parser turns back into an empty name.
		return String.format(Locale.US, "%s,%d,%d,%d,%d,%f",
				 ( name != null ? (name.length() > 0 ?  name : "---" ) : "---" ), //0
				 id,						//1
				 getFlagValue(),			//2
				 count,						//3
				 getEnabledValue(),			//4
				 getWeight());
	}

	public void setWeight(double value) {
		weight = value;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLegacyName(String legacyName) {
		boolean isActive = FieldParser.isTrueValue(legacyName);
		setActive( isActive );
	}

	public void setActive(boolean value) {
		active = value;
	}

	public int getFlagValue() {
		int value = ( active ? 1 : 0 );
		FieldParser.boolToInt(value != 0);
		return value;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setCallName(String callName) {
		double weight = FieldParser.parseDoubleOrZero(callName);
		setWeight(weight);
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}

	public double getWeight() {
		return weight;
	}

	public void setLegacyShort(String legacyEnabled) {
		boolean isEnabled = FieldParser.isTrueValue( legacyEnabled );
		setEnabled( isEnabled );
	}

	public int getEnabledValue() {
		int value = ( enabled ? 1 : 0 );
		FieldParser.boolToInt(value != 0);
		return value;
	}

	public void setName(String theName) {
	    if ( theName != null ) {
		    // For example, "EmergencyNet" (12 characters) is stored as "EmergencyN".
		    int maxLen = ( theName.length() < 10 ? theName.length() : 10 );
		    name = theName.substring(0, maxLen);
	    } else {
		    name = new String();
	    }
	}

	public String getName() {
		return name;
	}

	public void setDisplayName(String displayName) {
		int displayId = FieldParser.parseIntOrMinusOne(displayName);
		setId( displayId );

	}

	public int getId() {
		return id;
	}

	public void setShortName(String theShortName) {
		int count = FieldParser.parseIntOrMinusOne(theShortName);
		setCount( count );
	}

	public int getCount() {
		return count;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean equals(Object o) {
		// An entry whose name is still null, as after the no-argument constructor, equals nothing,
		// not even itself; the active flag, count, enabled flag and weight play no part in
		// equality.
		if ( o != null && o instanceof NetInfo && name != null ) {
			NetInfo netInfo = (NetInfo) o;
			if ( name.equals(netInfo.getName()) && id == netInfo.getId() ) {
				return true;
			}

		}
		return false;
	}
}
