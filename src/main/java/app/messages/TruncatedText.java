/*
 * Holds text cut to a caller-given length and stores it with escapes decoded by FieldParser.
 * getDecodedText returns it passed through encodeEscapes, while getText, getValue and getRawText
 * all return the stored form.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

import app.fields.FieldParser;

/*
 * Text truncated to a caller-given length, stored with its escapes decoded
 */
public class TruncatedText {

	@SuppressWarnings("unused")
	private static final String logTag = AppConstants.appTag;
	private String text;
	
	public TruncatedText() {
		this.text = new String();
	}
	public TruncatedText(String text, int limit) {
		if (text != null) {
			// Cutting happens before decoding, so limit counts characters of the escaped input
			// rather than of the stored text. A negative limit makes substring throw.
			this.setText(text.substring(0, text.length() < limit ? text.length() : limit));
		}
		else {
			this.text = new String();
		}
	}
	
	public String getDecodedText() {
		if (this.text != null) { 
			// This passes the stored text through encodeEscapes, while setText stores its input
			// through decodeEscapes.
			return FieldParser.encodeEscapes(text, false); 
		}
		
		return "";
	}
	
	public String getValue() {
		return getText();
	}

	public String getRawText() {
		return getText();
	}

	public void setText(String text) {
		this.text = FieldParser.decodeEscapes(text, false);
	}
	@SuppressWarnings("unused")
	public String getText() {
		return text == null ? "" : text;
	}
	
	@SuppressWarnings("unused")
	public boolean hasText() { return text != null && text.length() > 0; }
	
	/**
	 * basic encoded equivalence
	 */
	@Override
	public boolean equals(Object obj) {
		// Empty text never gives equality, not even with another empty TruncatedText.
		return obj != null && obj instanceof TruncatedText && getText().length() > 0 && getText().equals(((TruncatedText) obj).getText());
	}


}
