/*
 * Wraps a string of any length without truncation, storing null as empty.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

public class TextValue {
    private String text;
    private static final String logTag = AppConstants.appTag;

    public TextValue() {
        text = new String();
    }

    public TextValue(String text) {
        this.text = (text == null ? new String() : text);
    }

    public String getText() {
        return(text == null ? "" : text);
    }

    @Override
    public boolean equals(Object object) {
        // Equal only to another TextValue with the same non-empty text; two empty values are
        // unequal.
        return (
                object != null && object instanceof TextValue &&
                        this.getText().length() > 0 &&
                        this.getText().equals(((TextValue) object).getText()));
    }
}
