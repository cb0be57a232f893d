/*
 * Keeps at most the first 20 characters of a string: a 25-character input keeps 20, "abc" stays
 * "abc", and null becomes empty.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

public class TruncatedString {

	@SuppressWarnings("unused")
	private static final String TAG = AppConstants.appTag;

	private String value;
	
	public TruncatedString() {
		value = new String();
	}
	
	public TruncatedString(String str) {
		if (str != null) {
			int len = 20;
			if (str.length() < len) len = str.length();
			value = str.substring(0, len);
		}
		else {
			value = new String();
		}
	}

	public String getValue() {return (value == null) ? "" : value;}
	public int length2(){return (value == null) ? 0 : value.length();}
	
	@Override
	public boolean equals(Object o) {
		
		// An empty value never counts as equal, not even to another empty TruncatedString.
		if(o != null && o instanceof TruncatedString && getValue().length() > 0  && getValue().equals(((TruncatedString) o).getValue()))
			return true;
		else
			return false;
		}


}
