/*
 * Holds a string cut to at most 32 characters, and returns it through three getter names that all
 * give the same value.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

/**
 * A short text value of no more than 32 characters
 */
public class ShortText {
	
	@SuppressWarnings("unused")
	private static final String logTag = AppConstants.appTag;
	private String text;
	
	public ShortText() {
		this.text = new String();
	}
	
	public ShortText(String text) {
		// For example, a 40-character input keeps its first 32 characters, and null becomes an
		// empty string.
		this.text = text == null ? new String()
				: text.substring(0, text.length() < 32 ? text.length() : 32);
	}
	
	public String getText() { return text == null ? "" : text; }
	public String getValue() { return getText(); }
	public String getCode() { return getText(); }
	
	/**
	 * basic encoded equivalence
	 */
	@Override
	public boolean equals(Object obj) {
		// Non-empty text is required, so two empty ShortText values are not equal.
		return obj != null && obj instanceof ShortText && getText().length() > 0 && getText().equals(((ShortText) obj).getText());
	}

}
