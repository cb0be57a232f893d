/*
 * Keeps a string truncated to a length limit taken from configuration when the object is built,
 * treating null as empty.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.io.Serializable;

/**
 * Text with limited number of characters
 *
 */
public class LimitedText implements Serializable {

	private static final String logTag = AppConstants.appTag;
	private String text;

	/**
	 * Constructor
	 */
	public LimitedText() {
		this.text = new String();
	}

	/**
	 * Constructor
	 */
	public LimitedText(String str) {
		this.text = (str == null?(new String()):
				str.substring(0,str.length() < LimitedText.maxLength() ? str.length() : LimitedText.maxLength() ) );
	}

	public static int maxLength() {
		// 800 characters when long messages are enabled, otherwise 100. For example, a
		// 150-character string with the option off keeps its first 100.
		return LifeRingApplication.getInstance().getConfig().isLongMessagesEnabled() ? 800:100;
	}

	public String getText() {
		return text==null ? "" : text;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && (o instanceof LimitedText) && getText().length() > 0 && getText().equals(((LimitedText)o).getText());
	}
	
}
