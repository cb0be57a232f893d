package app.messages;

/**
 * A MEDEVAC report, its answers held as strings. The no-argument constructor starts every field as an
 * empty string.
 */
public class VesselRecord {
	
	String frequency;
	String urgent;
	String surgical;
	String priority;
	String routine;
	String convenience;
	String equipment;
	String litter;
	String ambulatory;
	String pickup;
	String marking;
	String nationality;
	String nbc;
	String eta;
	String imo;
	String sequence;
	
	public VesselRecord() {
		frequency = "";
		urgent = "";
		surgical = "";
		priority = "";
		routine = "";
		convenience = "";
		equipment = "";
		litter = "";	
		ambulatory = "";
		pickup = "";
		marking = "";
		nationality = "";
		nbc = "";
		eta = "";
		imo = "";
		sequence = "";
	}
	
	public VesselRecord(String frequency, String urgent, String surgical, String priority, String routine, String convenience, String equipment, String litter, String ambulatory, String pickup, String marking, String nationality, String nbc, String eta, String imo, int sequence) {
		this.frequency = frequency;
		this.urgent = urgent;
		this.surgical = surgical;
		this.priority = priority;
		this.routine = routine;
		this.convenience = convenience;
		this.equipment = equipment;
		this.litter = litter;
		this.ambulatory = ambulatory;
		this.pickup = pickup;
		this.marking = marking;
		this.nationality = nationality;
		this.nbc = nbc;
		this.eta = eta;
		this.imo = imo;
		// The sequence is stored as its decimal string, e.g. 12 becomes "12".
		this.sequence = String.valueOf(sequence);
	}

	public String getAmbulatory() {
		return ambulatory;
	}

	@SuppressWarnings("unused")
	public String serialize(VesselRecord record) {
		
		StringBuffer encodedBuf = null;
		
		encodedBuf = new StringBuffer();
		
		encodedBuf.append(record.getFrequency() + ";");
		encodedBuf.append(record.getUrgent() + ";");
		encodedBuf.append(record.getSurgical() + ";");
		encodedBuf.append(record.getPriority() + ";");
		encodedBuf.append(record.getRoutine() + ";");
		encodedBuf.append(record.getConvenience() + ";");
		encodedBuf.append(record.getEquipment() + ";");
		encodedBuf.append(record.getLitter() + ";");
		encodedBuf.append(record.getAmbulatory() + ";");
		encodedBuf.append(record.getPickup() + ";");
		encodedBuf.append(record.getMarking() + ";");
		encodedBuf.append(record.getNationality() + ";");
		encodedBuf.append(record.getNbc() + ";");
		encodedBuf.append(record.getEta() + ";");
		encodedBuf.append(record.getImo() + ";");
		encodedBuf.append(record.getSequence() + ";");
		// trailing marker field
		encodedBuf.append("hack");
		
		return encodedBuf.length() > 0 ? encodedBuf.toString() : null;
		
	}
	
	/**
	 * Positions 0 and 1 are not read; indices 2 to 14 fill frequency through nbc in serialize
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
			frequency = splitFields[2];
		}
		catch (Exception e) {
			//nothing
		}
		try {
			urgent = splitFields[3];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			surgical =splitFields[4];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			priority = splitFields[5];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			this.routine = splitFields[6];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			convenience = splitFields[7];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			equipment = splitFields[8];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			litter = splitFields[9];
		}
		catch (Exception e) {
			//nothing
		}                

		try {
			ambulatory = splitFields[10];
		}
		catch (Exception e) {
			//nothing
		}
		try {
			pickup = splitFields[11];
		}
		catch (Exception e) {
			//nothing
		}
		try {
			marking = splitFields[12];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			nationality = splitFields[13];
		}
		catch (Exception e) {
			//nothing
		}                
		try {
			nbc = splitFields[14];
		}
		catch (Exception e) {
			//nothing
		}                
		
	}

	public String getConvenience() {
		return convenience;
	}

	public String getEquipment() {
		return equipment;
	}

	public String getFrequency() {
		return frequency;
	}

	public String getEta() {
		return eta;
	}

	public String getLitter() {
		return litter;
	}

	public String getMarking() {
		return marking;
	}

	public String getNationality() {
		return nationality;
	}

	public String getNbc() {
		return nbc;
	}

	public String getPickup() {
		return pickup;
	}

	public String getPriority() {
		return priority;
	}

	public String getRoutine() {
		return routine;
	}

	public String getSurgical() {
		return surgical;
	}

	public String getImo() {
		return imo;
	}

	public String getSequence() {
		return sequence;
	}

	public String getUrgent() {
		return urgent;
	}
	
}
