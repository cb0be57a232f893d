/*
 * Holds a short string that is cut to at most AppConstants.heartbeatSeconds characters when it is
 * built. The same text is exposed under three getter names, and null is treated as empty.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

public class BoundedName {

	private static final String logTag = AppConstants.appTag;
	private String text;

	/**
	 * Constructor
	 */
	public BoundedName() {
		this.text = new String();
	}

	public BoundedName(String str) {
		this.text = (str == null?(new String()):str.substring(0,str.length() < AppConstants.heartbeatSeconds ? str.length() : AppConstants.heartbeatSeconds));
	}

	public String getValue() {
		return getText();
	}

	public String getCode() {
		return getText();
	}

	public String getText() {
		return text==null ? "" : text;
	}

	@Override
	public boolean equals(Object o) {
		// A non-empty text is required, so two empty names never compare equal.
		return o != null && (o instanceof BoundedName) && getText().length() > 0 && getText().equals(((BoundedName)o).getText());
	}

}
