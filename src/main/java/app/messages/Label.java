/*
 * Holds a label text of at most 20 characters; every getter reads it through
 * FieldParser.nonEmptyOrBlank.
 */
package app.messages;

import app.fields.FieldParser;
import com.lornevex.android.apps.lifering.AppConstants;

public class Label {
    private static final String appTag = AppConstants.appTag;


    private String text;

    public Label() {
        this.text = new String();
    }

    public Label(String text_) {
        // Null becomes empty, and a 25-character input keeps its first 20 characters.
        text = text_ == null ? new String() : text_.substring(0, text_.length() < 20 ? text_.length() : 20);
    }

    public String getName() {
        return getText();
    }

    public String getValue() {
        return getText();
    }

    public String getText() {
        return FieldParser.nonEmptyOrBlank(text);
    }

    public void setText(String text) {
        // Stores the value as given, without the 20-character cut or the null handling that the
        // constructor applies.
        this.text = text;
    }

    @Override
    public boolean equals(Object other) {
        // Labels with empty text never compare equal.
        return other == null
                ? false // if other was null, cannot do comparison...
                : (other instanceof Label &&
                getText().length() > 0 &&
                getText().equals(((Label) other).getText()));
    }

    public int getLength() {
        return getText() == null ? 0 : getText().length();
    }
}
