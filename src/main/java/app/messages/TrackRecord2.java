/*
 * Holds report answers as strings and converts them to and from a semicolon-separated form. The
 * constructor takes its answers in an order different from the field declarations and stores
 * sequence as text. serialize reads every value from the record passed to it, while parseFields
 * writes into this instance.
 */
package app.messages;

/**
 * A UXO report, its answers held as strings; every field starts as an empty string.
 */
public class TrackRecord2 {
	
	String priority = "";
	String kind = "";
	String contamination = "";
	String frequency = "";
	String type = "";
	String number = "";
	String size = "";	
	String shape = "";
	String color = "";
	String threat = "";
	String impact = "";
	String measures = "";
	String condition = "";
	String tag = "";
	String sequence = "";
	
	public TrackRecord2() {
	}
	
	/**
	 * Callers must follow this parameter order, not the field order; for example, condition comes
	 * seventh, before contamination. sequence is stored through String.valueOf, so 7 becomes "7".
	 */
	public TrackRecord2(String frequency, String type, String number, String size, String shape, String color, String condition, String contamination, String threat, String impact, String measures, String priority, String kind, String tag, int sequence) {
		this.frequency = frequency;
		this.type = type;
		this.number = number;
		this.size = size;
		this.shape = shape;
		this.color = color;
		this.condition = condition;
		this.contamination = contamination;
		this.threat = threat;
		this.impact = impact;
		this.measures = measures;
		this.priority = priority;
		this.kind = kind;
		this.tag = tag;
		this.sequence = String.valueOf(sequence);
	}

	public String getColor() {
		
		return color;
	}

	/**
	 * serialize encodes its argument, and none of this instance's own fields are read.
	 */
	@SuppressWarnings("unused")
	public String serialize(TrackRecord2 record) {
		
		StringBuffer encodedBuf = null;
		
		encodedBuf = new StringBuffer();
		
		// The order here, from frequency to priority, matches the order parseFields reads from index 2
		// onward.
		encodedBuf.append(record.getFrequency() + ";");
		// A null field is written as the text "null", because string concatenation turns null into
		// that text.
		encodedBuf.append(record.getType() + ";");
		encodedBuf.append(record.getNumber() + ";");
		encodedBuf.append(record.getSize() + ";");
		encodedBuf.append(record.getShape() + ";");
		encodedBuf.append(record.getColor() + ";");
		encodedBuf.append(record.getCondition() + ";");
		encodedBuf.append(record.getContamination() + ";");
		encodedBuf.append(record.getThreat() + ";");
		encodedBuf.append(record.getImpact() + ";");
		encodedBuf.append(record.getMeasures() + ";");
		encodedBuf.append(record.getPriority() + ";");
		encodedBuf.append(record.getKind() + ";");
		encodedBuf.append(record.getTag() + ";");
		// For example, a record whose fields are all empty except sequence "3" gives 14
		// semicolons, then "3;", then the marker.
		encodedBuf.append(record.getSequence() + ";");
		// trailing marker field
		encodedBuf.append("hack");
		
		return encodedBuf.length() > 0 ? encodedBuf.toString() : null;
		
	}
	
	/**
	 * Positions 0 and 1 are not read; indices 2 to 13 fill frequency through priority. If an index is
	 * missing or the array is null, that field keeps its earlier value. kind, tag and sequence are
	 * never set here.
	 */
	public void parse(String[] splitFields) {
		parseFields(splitFields);
	}

	public void parseFields(String[] splitFields) {
		try {
			// Each index is read in its own try, so a short array fills only the fields it
			// reaches. For example, a length-8 array sets frequency through color (indices 2 to 7)
			// and leaves condition onward unchanged. A null element is copied in as null,
			// replacing the empty default.
			frequency = splitFields[2];
		}
		catch (Exception e) {
			//nothing
		}
		try {
			type = splitFields[3];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			number =splitFields[4];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			size = splitFields[5];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			shape = splitFields[6];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			color = splitFields[7];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			condition = splitFields[8];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			contamination = splitFields[9];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			threat = splitFields[10];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			impact = splitFields[11];
		}
		catch (Exception e) {
			//nothing
		}                

		try {
			measures = splitFields[12];
		}
		catch (Exception e) {
			//nothing
		}
		try {
			// Index 13 is the last index read; any later entries in the array are ignored.
			priority = splitFields[13];
		}
		catch (Exception e) {
			//nothing
		}
		
	}

	public String getCondition() {
		return condition;
	}

	public String getContamination() {
		return contamination;
	}

	public String getFrequency() {
		return frequency;
	}

	public String getKind() {
		return kind;
	}

	public String getImpact() {
		return impact;
	}

	public String getMeasures() {
		return measures;
	}

	public String getNumber() {
		return number;
	}

	public String getPriority() {
		return priority;
	}

	public String getShape() {
		return shape;
	}

	public String getSize() {
		return size;
	}

	public String getThreat() {
		return threat;
	}

	public String getTag() {
		return tag;
	}

	public String getSequence() {
		return sequence;
	}

	public String getType() {
		return type;
	}
	
}
