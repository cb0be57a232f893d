package app.messages;

/**
 * A UXO report, its answers held as strings; every field starts as an empty string.
 */
public class UxoReport {
	
	String name = "";
	String kind = "";
	String status = "";
	String date = "";
	String time = "";
	String latitude = "";
	String longitude = "";	
	String speed = "";
	String heading = "";
	String altitude = "";
	String mode = "";
	String quality = "";
	String source = "";
	String tag = "";
	String sequence = "";
	
	public UxoReport() {
	}
	
	public UxoReport(String date, String time, String latitude, String longitude, String speed, String heading, String source, String status, String altitude, String mode, String quality, String name, String kind, String tag, int sequence) {
		this.date = date;
		this.time = time;
		this.latitude = latitude;
		this.longitude = longitude;
		this.speed = speed;
		this.heading = heading;
		this.source = source;
		this.status = status;
		this.altitude = altitude;
		this.mode = mode;
		this.quality = quality;
		this.name = name;
		this.kind = kind;
		this.tag = tag;
		// The sequence is stored as its decimal string, e.g. 7 becomes "7".
		this.sequence = String.valueOf(sequence);
	}

	public String getHeading() {
		
		return heading;
	}

	@SuppressWarnings("unused")
	public String serialize(UxoReport record) {
		
		StringBuffer encodedBuf = null;
		
		encodedBuf = new StringBuffer();
		
		// The order here, from date to name, matches the order parseFields reads from index 2
		// onward.
		encodedBuf.append(record.getDate() + ";");
		encodedBuf.append(record.getTime() + ";");
		encodedBuf.append(record.getLatitude() + ";");
		encodedBuf.append(record.getLongitude() + ";");
		encodedBuf.append(record.getSpeed() + ";");
		encodedBuf.append(record.getHeading() + ";");
		encodedBuf.append(record.getSource() + ";");
		encodedBuf.append(record.getStatus() + ";");
		encodedBuf.append(record.getAltitude() + ";");
		encodedBuf.append(record.getMode() + ";");
		encodedBuf.append(record.getQuality() + ";");
		encodedBuf.append(record.getName() + ";");
		encodedBuf.append(record.getKind() + ";");
		encodedBuf.append(record.getTag() + ";");
		encodedBuf.append(record.getSequence() + ";");
		// trailing marker field
		encodedBuf.append("hack");
		
		return encodedBuf.length() > 0 ? encodedBuf.toString() : null;
		
	}
	
	/**
	 * Positions 0 and 1 are not read; indices 2 to 13 fill date through name. If an index is
	 * missing or the array is null, that field keeps its earlier value. kind, tag and sequence are
	 * never set here.
	 */
	public void parse(String[] splitFields) {
		parseFields(splitFields);
	}

	public void parseFields(String[] splitFields) {
		try {
			date = splitFields[2];
		}
		catch (Exception e) {
			//nothing
		}
		try {
			time = splitFields[3];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			latitude =splitFields[4];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			longitude = splitFields[5];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			speed = splitFields[6];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			heading = splitFields[7];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			source = splitFields[8];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			status = splitFields[9];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			altitude = splitFields[10];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			mode = splitFields[11];
		}
		catch (Exception e) {
			//nothing
		}                

		try {
			quality = splitFields[12];
		}
		catch (Exception e) {
			//nothing
		}
		try {
			name = splitFields[13];
		}
		catch (Exception e) {
			//nothing
		}
		
	}

	public String getSource() {
		return source;
	}

	public String getStatus() {
		return status;
	}

	public String getDate() {
		return date;
	}

	public String getKind() {
		return kind;
	}

	public String getMode() {
		return mode;
	}

	public String getQuality() {
		return quality;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getName() {
		return name;
	}

	public String getSpeed() {
		return speed;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getAltitude() {
		return altitude;
	}

	public String getTag() {
		return tag;
	}

	public String getSequence() {
		return sequence;
	}

	public String getTime() {
		return time;
	}
	
}
