package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

/**
 * A descriptive string Label of variable length not 
 * to exceed the maximum allowable length of up to 32 characters
 */
public class ShortLabel {

	@SuppressWarnings("unused")
	private static final String logTag = AppConstants.appTag;
	private String text;
	
	public ShortLabel() {
		this.text = new String();
	}
	
	public ShortLabel(String text) {
		this.text = text == null ? new String()
				: text.substring(0, text.length() < 32 ? text.length() : 32);
	}
	
	public String getText() { return text == null ? "" : text; }
	
	/**
	 * basic encoded equivalence
	 */
	@Override
	public boolean equals(Object obj) {
		// An empty label never equals anything, not even another empty ShortLabel.
		return obj != null && obj instanceof ShortLabel && getText().length() > 0 && getText().equals(((ShortLabel) obj).getText());
	}

	public String getValue() { return getText(); }
}
