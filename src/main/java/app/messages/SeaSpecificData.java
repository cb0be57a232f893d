/*
 * Holds per-track sea data as plain fields and converts it to and from a comma-separated record of
 * eleven fields. serialize writes them in a fixed order. restoreFromFields reads them back in the
 * same order from a FieldParser, starting at a given offset and advancing it per field.
 * copyFromMessage fills the same fields from a SeaAmplifyMessage. The voyage, speed and course
 * fields declared after reset are in neither the record nor reset.
 */
package app.messages;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;

import app.fields.FieldParser;
import app.protocol.message.SeaAmplifyMessage;

public class SeaSpecificData {

	private static final String logTag = AppConstants.appTag;
    private static final String className = SeaSpecificData.class.getSimpleName();
	private long createdTime;
	private long updatedTime;
	private long ownerId;
	private long lastSeen;
	private long expiry;
	private int count;
	private ShortString name;
	private ShortLabel contact;
	private int status;
	private int flags;
	private int mode;
	/**
	 * Set to the start index by restoreFromFields. After a full restore it is the start plus 11,
	 * the index of the first field after this record.
	 */
	private int offset = 0;
	
	/**
	 * Package-private, so only code in app.messages creates instances. reset sets empty name and
	 * contact values.
	 */
	SeaSpecificData() {
		reset();
	}
	/**
	 * Output is comma-separated in field order. Empty or null name and contact are written as
	 * "---", so that position is never empty, and a comma in them as the <.044.> escape that
	 * restoreFromFields decodes. A fresh instance gives "0,0,0,0,0,0,---,---,0,0,0".
	 */
	public String serialize() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(this.createdTime + ",");
		sb.append(this.updatedTime + ",");
		sb.append(this.ownerId + ",");
		sb.append(this.lastSeen + ",");
		sb.append(this.expiry + ",");
		sb.append(this.count + ",");
		sb.append((this.getName() == null || this.getName().getValue() == null || this.getName().getValue().length() <= 0 ? "---" : this.getName().getValue().replace(",", "<.044.>")) + ",");
		sb.append((this.getContact() == null || this.getContact().getText() == null || this.getContact().getText().length() <= 0 ? "---" : this.getContact().getText().replace(",", "<.044.>")) + ",");
		sb.append(this.status + ",");
		sb.append(this.flags + ",");
		sb.append(this.mode);
		
		return sb.toString();
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}
	/**
	 * restoreFromFields uses the String overloads of setName and setContact, and reset uses the
	 * object overloads.
	 */
	public void setName(String val) {
		this.name = new ShortString(val);
	}
	public void setContact(ShortLabel val) {
		this.contact = val;
	}
	public void setName(ShortString name) {
		this.name = name;
	}
	
	/**
	 * Only the start offset is range-checked. If a later field read throws, the exception is
	 * logged, the fields before it keep their new values and the rest keep their old ones.
	 */
	public void restoreFromFields(FieldParser fields, int offset) {
		this.offset = offset;
		
		try {
			if(fields == null || fields.getFields() == null || offset < 0 || offset >= fields.getFields().size()) {
				Log.e(logTag, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", className, offset));
				return;
			}
			
			this.setCreatedTime(fields.fieldLong(this.offset++));
			this.setUpdatedTime(fields.fieldLong(this.offset++));
			this.setOwnerId(fields.fieldLong(this.offset++));
			this.setLastSeen(fields.fieldLong(this.offset++));
			this.setExpiry(fields.fieldLong(this.offset++));
			this.setCount(fields.fieldInt(this.offset++));
			// Name and contact are the seventh and eighth fields, matching the order in serialize.
			this.setName(FieldParser.blankIfDash(FieldParser.decodeEscapes(fields.fieldString(this.offset++), false)));
			// blankIfDash undoes the "---" placeholder written by serialize, decodeEscapes its commas.
			this.setContact(FieldParser.blankIfDash(FieldParser.decodeEscapes(fields.fieldString(this.offset++), false)));
			// setKind stores into status, so the ninth field lands where serialize read it.
			this.setKind(fields.fieldInt(this.offset++));
			this.setFlags(fields.fieldInt(this.offset++));
			this.setMode(fields.fieldInt(this.offset++));
		}catch(Exception ex) {
			Log.e(logTag, String.format("%s - Parsing exception while restoring SeaSpecific", className), ex);
		}
	}
		
	/**
	 * Also sets the track's timestamp to the message's created time. ownerId is not copied and
	 * keeps its earlier value. The message's expiry time goes to lastSeen, its sent time to
	 * expiry, kind to count, speed to status, heading to flags and level to mode.
	 */
	public void copyFromMessage(SeaAmplifyMessage msg, TrackSpecific trk) {
		trk.setTimestamp(msg.getCreatedTime());
		
		this.setCreatedTime(msg.getCreatedTime());
		this.setUpdatedTime(msg.getUpdatedTime());
		this.setLastSeen(msg.getExpiryTime());
		this.setExpiry(msg.getSentTime());
		this.setCount(msg.getKind());
		this.setName(msg.getNotes());
		this.setContact(msg.getLabel());
		this.setKind(msg.getSpeed());
		this.setFlags(msg.getHeading());
		this.setMode(msg.getLevel());
	}
	
	public int getCount() {
		return count;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}
	public void setContact(String val) {
		this.contact = new ShortLabel(val);
	}
	public long getOwnerId() {
		return ownerId;
	}
	/**
	 * Writes status, the value getStatus returns and serialize writes ninth.
	 */
	public void setKind(int status) {
		this.status = status;
	}
	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}
	public ShortString getName() {
		return name;
	}
	public long getExpiry() {
		return expiry;
	}
	public void setFlags(int flags) {
		this.flags = flags;
	}
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
	public long getLastSeen() {
		return lastSeen;
	}
	public long getCreatedTime() {
		return createdTime;
	}
	public int getOffset() {
		return offset;
	}
	public int getMode() {
		return mode;
	}
	public int getStatus() {
		return status;
	}
	public long getUpdatedTime() {
		return updatedTime;
	}
	public void setUpdatedTime(long createdTime) {
		this.updatedTime = createdTime;
	}
	public int getFlags() {
		return flags;
	}
	public ShortLabel getContact() {
		return contact;
	}
	/**
	 * Resets only the eleven record fields. offset and the fields declared below are left
	 * unchanged.
	 */
	public void reset() {
		this.setCreatedTime(0);
		this.setUpdatedTime(0);
		this.setOwnerId(0);
		this.setLastSeen(0);
		this.setExpiry(0);
		this.setCount(0);
		this.setName(new ShortString(""));
		this.setContact(new ShortLabel(""));
		this.setKind(0);
		this.setFlags(0);
		this.setMode(0);
	}

	// AIS voyage data of the vessel, sent with its track state.
	private long mmsi;
	private long imo;
	private double draft;
	private double length;
	private double beam;
	private String destination = "";
	private long eta;
	private int navStatus;
	private int cargo;

	public long getMmsi() {return mmsi;}
	public void setMmsi(long value) {mmsi = value;}
	public long getImo() {return imo;}
	public void setImo(long value) {imo = value;}
	public double getDraft() {return draft;}
	public void setDraft(double value) {draft = value;}
	public double getLength() {return length;}
	public void setLength(double value) {length = value;}
	public double getBeam() {return beam;}
	public void setBeam(double value) {beam = value;}
	public String getDestination() {return destination;}
	/**
	 * A null destination is stored as empty text, so getDestination never returns null.
	 */
	public void setDestination(String value) {destination = value == null ? "" : value;}
	public long getEta() {return eta;}
	public void setEta(long value) {eta = value;}
	public int getNavStatus() {return navStatus;}
	public void setNavStatus(int value) {navStatus = value;}
	public int getCargo() {return cargo;}
	public void setCargo(int value) {cargo = value;}

	/**
	 * Returns the same name object that serialize writes as its seventh field.
	 */
	public ShortString getSeaCallSign() {return getName();}
	/**
	 * Speed and course are held only in memory, and serialize does not write them.
	 */
	private double seaSpeed;
	private double seaCourse;
	public double getSeaSpeed() {return seaSpeed;}
	public void setSeaSpeed(double value) {seaSpeed = value;}
	public double getSeaCourse() {return seaCourse;}
	public void setSeaCourse(double value) {seaCourse = value;}
}
