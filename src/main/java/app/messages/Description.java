/*
 * Wraps a description text of at most 32 characters, with null stored as an empty string.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

public class Description {
    private static final String appTag = AppConstants.appTag;


    private String text;

    public Description() {
        this.text = new String();
    }

    public Description(String text_) {
        // A 40-character input keeps its first 32 characters; shorter input is kept whole.
        text = text_ == null ? new String() : text_.substring(0, text_.length() < 32 ? text_.length() : 32);
    }

    public String getText() {
        return text == null ? "" : text;
    }

    @Override
    public boolean equals(Object other) {
        // Two empty descriptions are never equal, since a length above zero is required.
        return other == null
                ? false // if other was null, cannot do comparison...
                : (other instanceof Description &&
                getText().length() > 0 &&
                getText().equals(((Description) other).getText()));
    }

}
