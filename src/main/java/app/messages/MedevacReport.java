package app.messages;

/**
 * A MEDEVAC report, its answers held as strings. The no-argument constructor starts every field as an
 * empty string.
 */
public class MedevacReport {
	
	String name;
	String callsign;
	String speed;
	String course;
	String destination;
	String status;
	String latitude;
	String longitude;
	String timestamp;
	String heading;
	String sog;
	String rateOfTurn;
	String draught;
	String eta;
	String imo;
	String sequence;
	
	public MedevacReport() {
		name = "";
		callsign = "";
		speed = "";
		course = "";
		destination = "";
		status = "";
		latitude = "";
		longitude = "";	
		timestamp = "";
		heading = "";
		sog = "";
		rateOfTurn = "";
		draught = "";
		eta = "";
		imo = "";
		sequence = "";
	}
	
	public MedevacReport(String name, String callsign, String speed, String course, String destination, String status, String latitude, String longitude, String timestamp, String heading, String sog, String rateOfTurn, String draught, String eta, String imo, int sequence) {
		this.name = name;
		this.callsign = callsign;
		this.speed = speed;
		this.course = course;
		this.destination = destination;
		this.status = status;
		this.latitude = latitude;
		this.longitude = longitude;
		this.timestamp = timestamp;
		this.heading = heading;
		this.sog = sog;
		this.rateOfTurn = rateOfTurn;
		this.draught = draught;
		this.eta = eta;
		this.imo = imo;
		// The sequence is stored as its decimal string, e.g. 12 becomes "12".
		this.sequence = String.valueOf(sequence);
	}

	public String getTimestamp() {
		return timestamp;
	}

	@SuppressWarnings("unused")
	public String serialize(MedevacReport record) {
		
		StringBuffer encodedBuf = null;
		
		encodedBuf = new StringBuffer();
		
		encodedBuf.append(record.getName() + ";");
		encodedBuf.append(record.getCallsign() + ";");
		encodedBuf.append(record.getSpeed() + ";");
		encodedBuf.append(record.getCourse() + ";");
		encodedBuf.append(record.getDestination() + ";");
		encodedBuf.append(record.getStatus() + ";");
		encodedBuf.append(record.getLatitude() + ";");
		encodedBuf.append(record.getLongitude() + ";");
		encodedBuf.append(record.getTimestamp() + ";");
		encodedBuf.append(record.getHeading() + ";");
		encodedBuf.append(record.getSog() + ";");
		encodedBuf.append(record.getRateOfTurn() + ";");
		encodedBuf.append(record.getDraught() + ";");
		encodedBuf.append(record.getEta() + ";");
		encodedBuf.append(record.getImo() + ";");
		encodedBuf.append(record.getSequence() + ";");
		// trailing marker field
		encodedBuf.append("hack");
		
		return encodedBuf.length() > 0 ? encodedBuf.toString() : null;
		
	}
	
	/**
	 * Positions 0 and 1 are not read; indices 2 to 14 fill name through draught in serialize
	 * order. If an index is missing or the array is null, that field keeps its earlier value. eta,
	 * imo and sequence are never set here.
	 */
	public void parse(String[] splitFields) {
		parseFields(splitFields);
	}

	/** The report time, as the report screen reads it (the store's time column). */
	public String getReportTime() {
		return getImo();
	}

	/** The route the report was made on (the store's who_from column). */
	public String getTrackName() {
		return getEta();
	}

	public void parseFields(String[] splitFields) {
		 
		try {
			name = splitFields[2];
		}
		catch (Exception e) {
			//nothing
		}
		try {
			callsign = splitFields[3];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			speed =splitFields[4];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			course = splitFields[5];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			this.destination = splitFields[6];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			status = splitFields[7];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			latitude = splitFields[8];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			longitude = splitFields[9];
		}
		catch (Exception e) {
			//nothing
		}                

		try {
			timestamp = splitFields[10];
		}
		catch (Exception e) {
			//nothing
		}
		try {
			heading = splitFields[11];
		}
		catch (Exception e) {
			//nothing
		}
		try {
			sog = splitFields[12];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			rateOfTurn = splitFields[13];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			draught = splitFields[14];
		}
		catch (Exception e) {
			//nothing
		}                
		
	}

	public String getStatus() {
		return status;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getName() {
		return name;
	}

	public String getEta() {
		return eta;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getSog() {
		return sog;
	}

	public String getRateOfTurn() {
		return rateOfTurn;
	}

	public String getDraught() {
		return draught;
	}

	public String getHeading() {
		return heading;
	}

	public String getCourse() {
		return course;
	}

	public String getDestination() {
		return destination;
	}

	public String getSpeed() {
		return speed;
	}

	public String getImo() {
		return imo;
	}

	public String getSequence() {
		return sequence;
	}

	public String getCallsign() {
		return callsign;
	}
	
}
