/*
 * Wraps a key string cut to at most five characters, with null stored as an empty string.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

public class ShortKey {
    private static final String appTag = AppConstants.appTag;


    private String value;
    public ShortKey() {
        value = new String();
    }
    public ShortKey(String str) {
        // For "ABCDEFG" the stored value is "ABCDE".
        value = str == null ? new String() : str.substring(0, str.length() < 5 ? str.length() : 5);
    }
    public String getKey() {
        return getValue();
    }

    public String getValue() {
        return value == null ? "" : value;
    }

    @Override
    public boolean equals(Object other) {
        // Empty keys never compare equal, so two ShortKeys built with the default constructor
        // differ.
        return other == null
                ? false // if other was null, cannot do comparison...
                : (other instanceof ShortKey &&
                getValue().length() > 0 &&
                getValue().equals(((ShortKey) other).getValue()));
    }

}
