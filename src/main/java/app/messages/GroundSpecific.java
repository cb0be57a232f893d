package app.messages;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;

import app.fields.FieldParser;

/**
 * The ground part of a track record: the unit name, one field, and the field position reached
 * by the last restore.
 */
public class GroundSpecific {

	private static final String logTag = AppConstants.appTag;
	private static final String className = GroundSpecific.class.getSimpleName();

	private ShortString name = new ShortString();
	private int offset = 0;

	GroundSpecific() {
	}

	/** The name followed by a comma, as restore reads it back. */
	public String describe() {
		return name.getValue() + ",";
	}

	public void restore(FieldParser parser, int start) {
		offset = start;
		try {
			if (parser != null && parser.getFields() != null && start >= 0 && start < parser.getFields().size()) {
				name = new ShortString(parser.fieldString(offset++));
			} else {
				Log.e(logTag, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", className, start));
			}
		} catch (Exception e) {
			Log.e(logTag, String.format("%s - Parsing exception while restoring GroundSpecific", className), e);
		}
	}

	public ShortString getName() {return name;}
	public void setName(String value) {name = new ShortString(value);}
	public int getOffset() {return offset;}

	private ShortString secondary = new ShortString();
	public ShortString getPrimary() {return name;}
	public ShortString getSecondary() {return secondary;}
	public void setSecondary(String value) {secondary = new ShortString(value);}
}
