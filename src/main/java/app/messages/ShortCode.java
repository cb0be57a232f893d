/*
 * Wraps a code string cut to at most 32 characters, and treats two codes as equal only when their
 * text matches and is not empty.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

/*
 * Only up to 32 characters
 */
public class ShortCode {

	@SuppressWarnings("unused")
	private static final String logTag = AppConstants.appTag;
	private String text;

	public ShortCode() {
		this.text = new String();
	}

	public ShortCode(String code) {
		// A null code becomes an empty string; for example, a 40-character code keeps its first 32
		// characters.
		this.text = code == null ? new String()
				: code.substring(0, code.length() < 32 ? code.length() : 32);
	}

	@SuppressWarnings("unused")
	public String getText() {
		return text == null ? "" : text;
	}

	/**
	 * basic encoded equivalence
	 */
	@Override
	public boolean equals(Object obj) {
		// An empty code never equals anything, not even another empty code.
		return obj != null && obj instanceof ShortCode && getText().length() > 0
				&& getText().equals(((ShortCode) obj).getText());
	}
}
