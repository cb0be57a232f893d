/*
 * Holds a pair of text fields, one ShortString and one ShortCode. The pair can be written as a
 * two-field comma line and restored from a FieldParser at a given offset.
 */
package app.messages;

import android.util.Log;

import app.fields.FieldParser;

import com.lornevex.android.apps.lifering.AppConstants;

/**
 * Message made of a primary and a secondary text field.
 */
public class FixedSpecific {

	private static final String logTag = AppConstants.appTag;
	private static final String className = FixedSpecific.class.getSimpleName();

	private ShortString primaryField;
	private ShortCode secondaryField;
	private int offset=0;			// used for restore

	/**
	 * Constructor
	 */
	FixedSpecific() {
		this.reset();
	}

	public void reset() {
		this.setPrimaryField(new ShortString(""));
		this.setSecondaryField(new ShortCode(""));
	}

	public String describe() {
		StringBuffer buf = new StringBuffer();
		// Each empty or missing field is written as "---", so the line always has two fields. For
		// example, primary "ABC" with no secondary gives "ABC,---".
		buf.append((this.getPrimaryField() !=null && this.getPrimaryField().getValue() != null && this.getPrimaryField().getValue().length() > 0? this.getPrimaryField().getValue():"---") );
		buf.append(",");
		buf.append((this.getSecondaryField() !=null && this.getSecondaryField().getText() != null && this.getSecondaryField().getText().length() > 0? this.getSecondaryField().getText():"---"));
		return buf.toString();
	}

	public void setSecondaryText(String str) {
		this.secondaryField = new ShortCode(str);
	}

	public void setSecondaryField(ShortCode limitedText) {
		this.secondaryField = limitedText;
	}

	public void setPrimaryField(ShortString primaryField) {
		this.primaryField = primaryField;
	}

	/**
	 * Used to restore our state
	 * @param fields
	 */
	public void restoreFromFields(FieldParser fields, int _offset) {
		// Stored before the checks, so a rejected call still reports the start index.
		this.offset = _offset;
		try {
			if (fields != null && fields.getFields() != null && _offset >= 0 && _offset < fields.getFields().size()) {
				// Reads two consecutive fields, mapping dashes to blanks. From offset 4 it reads
				// indexes 4 and 5 and leaves offset at 6.
				setPrimaryText(FieldParser.blankIfDash(fields.fieldString(this.offset++)));
				setSecondaryText(FieldParser.blankIfDash(fields.fieldString(this.offset++)));
			} else {
				Log.e(logTag, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", className, _offset));
			}
		} catch (Exception e) {
			Log.e(logTag, String.format("%s - Parsing exception while restoring FixedSpecific", className), e);
		}
	}

	public ShortCode getSecondaryField() {
		return secondaryField;
	}

	public void setPrimaryText(String str) {
		this.primaryField = new ShortString(str);
	}

	public int getOffset() {
		return offset;
	}

	public ShortString getPrimaryField() {
		return primaryField;
	}
}
