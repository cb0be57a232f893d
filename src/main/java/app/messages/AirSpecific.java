/*
 * Holds two flags, for radio and sensor, that are read from consecutive parsed fields and written
 * out as a comma-separated pair of characters. restore reads two fields from a given index and
 * leaves offset just past them, so a caller can go on reading from getOffset(). reset clears both
 * flags and the offset, and the constructor calls it.
 */
package app.messages;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;

import app.protocol.message.AirAmplifyMessage;
import app.fields.FieldParser;

public class AirSpecific  {

	private static final String logTag = AppConstants.appTag;
	private static final String className = AirSpecific.class.getSimpleName();
	
	private boolean hasAirRadio;
	private boolean hasAirSensor;
	private int offset = 0;
	
	AirSpecific() {
		reset();
	}
	
	public String describe() {
		
		// Each flag's character is followed by a comma, including the last one, so the result
		// always ends with a comma.
		return new StringBuffer()
		.append(FieldParser.boolToChar(hasAirRadio, true)).append(",")
		.append(FieldParser.boolToChar(this.hasAirSensor, true)).append(",")
		.toString();
	}
	
	public void release(AirAmplifyMessage airAmplifyMessage, Runnable callback) {
		
		airAmplifyMessage.getWindow();
	}
	
	public void restore(FieldParser parser, int start) {
		
		// offset is set before the range check, so on invalid input getOffset() returns start
		// unchanged rather than an advanced index.
		offset = start;
		
		try {
			if (parser != null && parser.getFields() != null && start >= 0 && start < parser.getFields().size()) {
	
				// Post-increment reads field start, then field start+1; for example, start 5
				// leaves offset at 7 for the next reader.
				setHasAirRadio(parser.fieldIsTrue(offset++));
				setHasAirSensor(parser.fieldIsTrue(offset++));
			}
			else {
				Log.e(logTag, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", className, start));
			}
		} catch (Exception e) {
			Log.e(logTag, String.format("%s - Parsing exception while restoring AirSpecific", className), e);
		}
		
	}

	public void setHasAirRadio(boolean hasAirRadio) { this.hasAirRadio = hasAirRadio; }
	
	public int getOffset() { return offset; }
	
	public void setHasAirSensor(boolean hasAirSensor) { this.hasAirSensor = hasAirSensor; }
	
	public void reset() {
		
		this.setHasAirRadio(false);
		this.setHasAirSensor(false);
		this.offset = 0;

	}

}
