/*
 * A plain record of a station's call sign, name, location, comment and grid, each starting as an
 * empty string, plus an active flag, with compareByCallSign for ordering by call sign.
 */
package app.messages;

public class StationRecord {
	
	/**
	 * These fields are package-private, so other classes in app.messages can set them without
	 * going through the setters.
	 */
	String	callSign = "";
	String	name     = "";
	String	location = "";
	String	comment  = "";
	String	grid     = "";
	
	private	boolean 	active   = false;
	
	public int compareByCallSign(StationRecord rec) {
		// A null record, or a null call sign on either side, compares as 0, as if equal. Otherwise
		// String.compareTo orders by character code, case-sensitively, so "W1" sorts before "k1".
		int result = 0;
		String  op1 = getCallSign();
		
		if ( rec != null ) {
		
			String op2 = rec.getCallSign();
			
			if ( op1 != null && op2 != null ) {
				result = op1.compareTo( op2 );
			}
		}
		return result;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getCallSign() {
		return callSign;
	}

	public void setCallSign(String callSign) {
		this.callSign = callSign;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGrid() {
		return grid;
	}

	public void setGrid(String grid) {
		this.grid = grid;
	}

	public boolean isActive() {
		return active;
	}
	
	
}
